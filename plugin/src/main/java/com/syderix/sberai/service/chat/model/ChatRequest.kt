/*
 * Defines the JSON body of a chat request, written with Jackson. The snake_case keys top_p and
 * max_tokens are mapped explicitly, and stream defaults to false. Message and its nested Context
 * can also be read back through annotated constructors, which lets ChatResponse reuse Message.
 */
package com.syderix.sberai.service.chat.model

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

data class ChatRequest(
    val model: String,
    val messages: List<Message>,
    val temperature: Double,
    @JsonProperty("top_p")
    val topP: Double,
    val n: Int,
    @JsonProperty("max_tokens")
    val maxTokens: Int,
    val stream: Boolean = false,
) {
    /**
     * When built in Kotlin, leaving out command, vars or context gives null, an empty map or null.
     */
    data class Message @JsonCreator(mode = JsonCreator.Mode.PROPERTIES) constructor(
        @JsonProperty("role")
        val role: String,
        @JsonProperty("content")
        val content: String,
        @JsonProperty("command")
        val command: String? = null,
        @JsonProperty("vars")
        val vars: Map<String, String> = emptyMap(),
        @JsonProperty("context")
        val context: List<Context>? = null,
    ) {
        data class Context @JsonCreator(mode = JsonCreator.Mode.PROPERTIES) constructor(
            @JsonProperty("id")
            val id: String,
            @JsonProperty("type")
            val type: String,
            @JsonProperty("rel_path")
            val relativePath: String,
            @JsonProperty("content")
            val content: String,
            @JsonProperty("name")
            val name: String?,
        )

        companion object {
            /**
             * Copies any CharSequence into content and sets context to an empty list rather than
             * null.
             */
            fun assistantMessage(text: CharSequence): Message =
                Message(
                    role = "assistant",
                    content = text.toString(),
                    context = emptyList(),
                )
        }
    }
}
