/*
 * Token usage counts for a completion. Every field is nullable with a null default, so any of them
 * may be absent, and promptTokensDetails is untyped.
 */
package com.syderix.sberai.client.jarvis.api.models

import com.fasterxml.jackson.annotation.JsonProperty

data class CompletionResponseUsage(

    @get:JsonProperty("prompt_tokens")
    val promptTokens: Int? = null,

    @get:JsonProperty("completion_tokens")
    val completionTokens: Int? = null,

    @get:JsonProperty("total_tokens")
    val totalTokens: Int? = null,

    @get:JsonProperty("prompt_tokens_details")
    val promptTokensDetails: Any? = null

)
