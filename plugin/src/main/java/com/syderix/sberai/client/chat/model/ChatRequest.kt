package com.syderix.sberai.client.chat.model

/**
 * Chat messages as the chat service sends them. File context travels with the user message it was
 * attached to and is inlined into its text before sending.
 */
data class ChatRequest(
    val messages: List<Message>,
) {
    data class Message(
        val role: String,
        val content: String,
        val context: List<Context>? = null,
    ) {
        /** A file (or part of one) attached to a message; [name] is how the text mentions it. */
        data class Context(
            val id: String,
            val type: String,
            val relativePath: String,
            val content: String,
            val name: String? = null,
            val language: String? = null,
        )
    }
}
