/*
 * Models a chat reply that Jackson reads through an annotated constructor. Each Choice holds a
 * finish reason, an index and a ChatRequest.Message, so replies share the request's message shape.
 */
package com.syderix.sberai.service.chat.model

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

data class ChatResponse @JsonCreator(mode = JsonCreator.Mode.PROPERTIES) constructor(
    @JsonProperty("model")
    val model: String,
    @JsonProperty("created")
    val created: Int,
    @JsonProperty("choices")
    val choices: List<Choice>,
) {
    data class Choice @JsonCreator(mode = JsonCreator.Mode.PROPERTIES) constructor(
        @JsonProperty("finish_reason")
        val finishReason: String,
        @JsonProperty("index")
        val index: Int,
        @JsonProperty("message")
        val message: ChatRequest.Message,
    )
}
