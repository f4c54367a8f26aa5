package com.syderix.sberai.client.jarvis.api.models

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * @param role Role of message.
 * @param content Message text.
 * @param reasoningContent Message text from reasoning process.
 * @param toolCalls Tool call details.
 */
data class ChatCompletionResponseChoicesInnerDelta(
    @get:JsonProperty("role")
    val role: ChatCompletionResponseChoicesInnerDelta.Role? = null,

    @get:JsonProperty("content")
    val content: kotlin.String? = null,

    @get:JsonProperty("reasoning_content")
    val reasoningContent: kotlin.String? = null,

    @get:JsonProperty("tool_calls")
    val toolCalls: kotlin.Any? = null
) {

    /**
    * Role of message.
    *
    * Values: assistant,system,user
    */
    enum class Role(val value: kotlin.String) {

        @JsonProperty("assistant") ASSISTANT("assistant"),
        @JsonProperty("system") SYSTEM("system"),
        @JsonProperty("user") USER("user"),

    }

}
