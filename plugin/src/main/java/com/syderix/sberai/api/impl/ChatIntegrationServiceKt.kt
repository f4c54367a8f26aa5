package com.syderix.sberai.api.impl

import com.syderix.sberai.client.chat.ChatServiceUtils
import com.syderix.sberai.client.chat.model.ChatRequest
import com.syderix.sberai.client.chat.model.CodeSnippet

/**
 * Rewrites the last message: a command prompt replaces its text and is followed by the snippet,
 * otherwise the snippet is prepended to the original text.
 */
internal fun List<ChatRequest.Message>.withSnippetAndCommand(
    codeSnippet: CodeSnippet? = null,
    commandPrompt: String? = null
): List<ChatRequest.Message> {
    // Works on a copy, so the receiver list is left unchanged; an empty list makes last() throw.
    val messages = toMutableList()
    if (commandPrompt != null) {
        messages[lastIndex] = messages.last().let {
            // Without a snippet the content is the prompt followed by two newlines.
            val snippet = codeSnippet?.let { with(ChatServiceUtils) { it.toContent() } }.orEmpty()
            it.copy(content = "$commandPrompt\n\n$snippet")
        }
    } else if (codeSnippet != null) {
        messages[lastIndex] = messages.last().let {
            val snippet = with(ChatServiceUtils) { codeSnippet.toContent() }
            it.copy(content = "$snippet\n\n${it.content}")
        }
    }
    return messages
}
