/*
 * Holds one chat turn as Jackson-readable state and turns it into an outgoing request message, a
 * logging record or a character count. toRequestMessage rewrites each context mention into a
 * linked form and appends the code as a fenced block, while toLoggingMessage and totalChars prefer
 * rawContent over text.
 */
package com.syderix.sberai.service.chat.model

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import java.time.LocalDateTime

@JsonIgnoreProperties(ignoreUnknown = true)
data class ChatMessage @JsonCreator(mode = JsonCreator.Mode.PROPERTIES) constructor(
    var text: String,
    val code: String?,
    val role: Role,
    val rawContent: String? = null,
    var id: String? = null,
    var replyToId: String? = null,
    var language: String? = null,
    var codeSnippet: CodeSnippet? = null,
    var isBlacklisted: Boolean? = false,
    var time: LocalDateTime = LocalDateTime.now(),
    var context: List<ChatRequest.Message.Context>? = null,
    var reaction: Reaction = Reaction.NONE,
    var insertCount: Int = 0,
    var copyCount: Int = 0,
    var saveCount: Int = 0,
) {

enum class Reaction {
    NONE,
    LIKE,
    DISLIKE;
}

fun toRequestMessage(): ChatRequest.Message {
    // Mentions are rewritten in a local string, so the stored text keeps its plain mentions.
    var processedText = text
    val context = context ?: emptyList()
    // Longest names go first: with contexts named ab and abc, replacing @ab first would turn @abc
    // into @[ab](id)c, so the longer mention would never match.
    context.sortedByDescending { it.name?.length ?: 0 }.forEach { c ->
        processedText = processedText.replace("@${c.name}", "@[${c.name}](${c.id})")
    }

    // The fence uses language as its tag, or an empty tag when language is null, and a null code
    // adds nothing.
    return ChatRequest.Message(
        role = role.label,
        content = processedText + (code?.let { "```${language ?: ""}\n$it\n```" } ?: ""),
        context = this.context ?: emptyList()
    )
}

fun isSentByUser() = role == Role.USER

enum class Role(val label: String) {
    USER("user"),
    ASSISTANT("assistant")
}

/**
 * Null unless both rawContent and id are set.
 */
fun toLoggingMessage(): ChatLoggingMessage? = when {
    rawContent == null -> null

    else -> id?.let {
        ChatLoggingMessage(
            id = it,
            replyToId = replyToId,
            text = rawContent,
            role = role,
        )
    }
}

/**
 * When rawContent is present it is counted instead of text plus code. Snippet code and all context
 * contents are always added.
 */
fun totalChars(): Int {
    return (rawContent?.length ?: (text.length + (code?.length ?: 0))) +
            (codeSnippet?.code?.length ?: 0) +
            (context?.sumOf { it.content.length } ?: 0)
}
}
