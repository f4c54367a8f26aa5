/*
 * Completion result with its id, object kind, creation time, model, generated choices and optional
 * token usage. Only usage has a default, so it may be omitted when constructing.
 */
package com.syderix.sberai.client.jarvis.api.models

import com.fasterxml.jackson.annotation.JsonProperty

data class CompletionResponse(

    @get:JsonProperty("id")
    val id: String,

    @get:JsonProperty("object")
    val `object`: String,

    @get:JsonProperty("created")
    val created: Long,

    @get:JsonProperty("model")
    val model: String,

    @get:JsonProperty("choices")
    val choices: List<CompletionResponseChoicesInner>,

    @get:JsonProperty("usage")
    val usage: CompletionResponseUsage? = null

)
