/*
 * Turns a request message into display messages: a first line naming a known language makes the
 * whole text one user code message, otherwise the text splits on triple backticks into text and
 * code pairs.
 */
@file:JvmName("ChatMessageKt")

package com.syderix.sberai.service.chat.model

import com.syderix.sberai.util.Language

val BY_MODEL_VALUE: Map<String, Language> by lazy { Language.entries.associateBy { it.modelValue } }

fun ChatRequest.Message.toChatMessages(): List<ChatMessage> {
    if (content.lineSequence().first().trim().let(BY_MODEL_VALUE::get) != null) { // just code
        // Keeps the first line as the language string; the code starts after it, with leading
        // whitespace dropped.
        val (lang, rest) = content.lineSequence().first().trim() to content.substring(content.lineSequence().first().length).dropWhile { it.isWhitespace() }
        return listOf(ChatMessage("", rest, ChatMessage.Role.USER, rawContent = content, language = lang))
    }
    return buildList {
        // Example: "a```kt\nx```b" splits into ["a","kt\nx","b"], chunked into [a, kt\nx] and [b],
        // the last with no code.
        content.split("```").chunked(2).forEach { parts ->
            val text = parts[0]
            val code = parts.getOrNull(1)
            val trimmedText = text.trim()
            val formattedCode = code?.let(::formatCodeBlock)
            val language = code?.let(::extractLanguage)
            if (trimmedText.isNotEmpty() || formattedCode != null) {
                add(ChatMessage(trimmedText, formattedCode, if (role == "user") ChatMessage.Role.USER else ChatMessage.Role.ASSISTANT, rawContent = content, language = language))
            }
        }
    }
}

/**
 * Drops the language line and its newline, so "kt\nx" becomes "x".
 */
private fun formatCodeBlock(code: String) = if (code.isEmpty()) "" else code.drop(code.lineSequence().first().length + 1)

private fun extractLanguage(code: String) = code.lineSequence().firstOrNull()
