package com.syderix.sberai.agent.koog

/**
 * Token accounting a provider reports for a single response. Every field is independently
 * nullable because a response may report only some of them.
 *
 * [model] is the model name the response reports.
 */
data class LlmTokenUsage(
    val model: String? = null,
    val promptTokens: Long? = null,
    val completionTokens: Long? = null,
    val totalTokens: Long? = null,
) {
    /** True when none of the token counts is set. */
    fun isEmpty(): Boolean = promptTokens == null && completionTokens == null && totalTokens == null
}
