package com.syderix.sberai.client.jarvis.api.models

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * @param promptTokens Number of tokens in the request.
 * @param completionTokens Number of tokens in the response.
 * @param totalTokens Total number of tokens.
 */
data class ChatCompletionResponseUsage(
    @get:JsonProperty("prompt_tokens")
    val promptTokens: kotlin.Int? = null,

    @get:JsonProperty("completion_tokens")
    val completionTokens: kotlin.Int? = null,

    @get:JsonProperty("total_tokens")
    val totalTokens: kotlin.Int? = null
) {

}
