/*
 * Represents one chat message with a required role and required text content, and Jackson writes
 * the role under its lowercase annotated name, for example ASSISTANT as assistant.
 */
package com.syderix.sberai.client.jarvis.api.models

import com.fasterxml.jackson.annotation.JsonProperty

data class ChatCompletionRequestMessagesInner (

    @get:JsonProperty("role") val role: ChatCompletionRequestMessagesInner.Role,

    @get:JsonProperty("content") val content: kotlin.String

) {

    /**
     * Values: USER,SYSTEM,ASSISTANT
     */
    enum class Role(val value: kotlin.String) {

        @JsonProperty("user") USER("user"),

        @JsonProperty("system") SYSTEM("system"),

        @JsonProperty("assistant") ASSISTANT("assistant");
    }

}
