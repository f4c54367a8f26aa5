/*
 * Builds the prompt text for a chat request by putting fenced code blocks in front of the last
 * message's content. Earlier messages are left as they are. Each function works on a copy of the
 * list, so the caller's list is not modified. A code snippet and the context entries are added by
 * separate calls.
 */
package com.syderix.sberai.client.chat

import com.syderix.sberai.client.chat.model.ChatRequest
import com.syderix.sberai.client.chat.model.CodeSnippet

object ChatServiceUtils {

    fun withSnippetAndCommand(
        messages: List<ChatRequest.Message>,
        codeSnippet: CodeSnippet? = null
    ): List<ChatRequest.Message> {
        val updatedMessages = messages.toMutableList()

        if (codeSnippet != null) {
            // An empty message list throws NoSuchElementException here and at the matching call in
            // withContext.
            val lastMessage = updatedMessages.last()
            updatedMessages[updatedMessages.size - 1] = lastMessage.copy(
                content = "${codeSnippet.toContent()}\n\n${lastMessage.content}"
            )
        }
        return updatedMessages
    }

    fun withContext(
        messages: List<ChatRequest.Message>
    ): List<ChatRequest.Message> {
        val updatedMessages = messages.toMutableList()

        val lastMessage = updatedMessages.last()
        // Context blocks are joined with blank lines between them. Null or empty context gives an
        // empty string, which leaves the message unchanged.
        val context = lastMessage.context?.joinToString(separator = "\n\n") { it.toPromptBlock() }.orEmpty()
        if (context.isNotEmpty()) {
            updatedMessages[updatedMessages.size - 1] = lastMessage.copy(
                content = "$context\n\n${lastMessage.content}"
            )
        }
        return updatedMessages
    }

    private fun ChatRequest.Message.Context.toPromptBlock(): String {
        val language = language.orEmpty()
        return "```$language $relativePath\n$content\n```"
    }

    fun CodeSnippet.toContent(): String {
        val language = language.orEmpty()
        // For example, language "kotlin" and path "a/B.kt" give "```kotlin a/B.kt" as the opening
        // fence line. A null language leaves nothing between the backticks and the space.
        return "```$language $filePath\n$code\n```"
    }
}
