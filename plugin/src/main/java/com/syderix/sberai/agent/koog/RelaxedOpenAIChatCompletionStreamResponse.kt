package com.syderix.sberai.agent.koog

import ai.koog.prompt.executor.clients.openai.base.models.OpenAIStreamChoice
import ai.koog.prompt.executor.clients.openai.base.models.OpenAIUsage
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * OpenAI-compatible streaming chunk where only `choices`, `created` and `model` are required;
 * `id`, `object`, `service_tier`, `system_fingerprint` and `usage` may be absent.
 */
@Serializable
internal class RelaxedOpenAIChatCompletionStreamResponse(
    val choices: List<OpenAIStreamChoice>,
    val created: Long,
    val id: String? = null,
    val model: String,
    val serviceTier: String? = null,
    val systemFingerprint: String? = null,
    @SerialName("object")
    val objectType: String? = null,
    val usage: OpenAIUsage? = null,
)
