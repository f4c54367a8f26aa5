package com.syderix.sberai.client.jarvis.api.models

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * ChatCompletionResponse
 *
 * @param created The time when the response was generated, in Unix (timestamp) format.
 * @param model ID of the model from the request.
 * @param id The unique ID of the completion.
 * @param `object` Type of the response object.
 */
data class ChatCompletionResponse(
    @get:JsonProperty("created")
    val created: Long,

    @get:JsonProperty("model")
    val model: String,

    @get:JsonProperty("choices")
    val choices: kotlin.collections.List<ChatCompletionResponseChoicesInner>,

    @get:JsonProperty("id")
    val id: String? = null,

    @get:JsonProperty("object")
    val `object`: String? = null,

    @get:JsonProperty("usage")
    val usage: ChatCompletionResponseUsage? = null
) {

}
