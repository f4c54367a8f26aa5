package com.syderix.sberai.client.jarvis.api.models

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * @param role Role of message.
 * @param content Message text.
 * @param toolCalls Tool call details.
 */
data class ChatCompletionResponseChoicesInnerMessage(
    @get:JsonProperty("role")
    val role: ChatCompletionResponseChoicesInnerMessage.Role,

    @get:JsonProperty("content")
    val content: kotlin.String,

    @get:JsonProperty("tool_calls")
    val toolCalls: kotlin.Any? = null
) {

    /**
    * Role of message.
    *
    * Values: assistant,system,user
    */
    enum class Role(val value: kotlin.String) {

        /**
         * This is the same mapping as the delta Role, but role is non-nullable here. The JSON must
         * carry one of these three names.
         */
        @JsonProperty("assistant") ASSISTANT("assistant"),
        @JsonProperty("system") SYSTEM("system"),
        @JsonProperty("user") USER("user"),

    }

}
