package com.syderix.sberai.client.jarvis.api.models

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Request body for a completion call. Only model and prompt are required, and the rest default to
 * null. The exception is stream, which defaults to false, so it carries false unless a caller
 * passes null explicitly.
 */
data class CompletionRequest(
    @get:JsonProperty("model")
    val model: String,

    @get:JsonProperty("prompt")
    val prompt: String,

    @get:JsonProperty("suffix")
    val suffix: String? = null,

    // Stream response to incrementally receive completions.
    @get:JsonProperty("stream")
    val stream: Boolean? = false,

    // Reduce tendency to repeat identical tokens.
    @get:JsonProperty("frequency_penalty")
    val frequencyPenalty: Double? = null,

    // Upper limit on number of tokens to generate.
    @get:JsonProperty("max_tokens")
    val maxTokens: Int? = null,

    // Number of completions to generate
    @get:JsonProperty("n")
    val n: Int? = null,

    // Increase likelihood of introducing new topics.
    @get:JsonProperty("presence_penalty")
    val presencePenalty: Double? = null,

    // Tokens (or phrases) to terminate generation at.
    @get:JsonProperty("stop")
    val stop: List<String>? = null,

    // Temperature for the completion.
    @get:JsonProperty("temperature")
    val temperature: Double? = null,

    // Top p value for the completion
    @get:JsonProperty("top_p")
    val topP: Double? = null,

    @get:JsonProperty("user")
    val user: String? = null,

    @get:JsonProperty("extra_body")
    val extraBody: CompletionRequestExtraBody? = null,
)
