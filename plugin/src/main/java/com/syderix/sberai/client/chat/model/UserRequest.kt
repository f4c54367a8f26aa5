/*
 * A user's chat request: raw text, a time stamp defaulting to now, context, an optional code
 * snippet, and rule files.
 */
package com.syderix.sberai.client.chat.model

import java.time.LocalDateTime

// ─── Запрос пользователя ─────────────────────────────────────────────────────

data class UserRequest(
    override val rawContent: String,
    override val time: LocalDateTime = LocalDateTime.now(),
    val context: List<ChatRequest.Message.Context> = emptyList(),
    var codeSnippet: CodeSnippet? = null,
    val rules: List<RuleFile> = emptyList(),
) : ChatItem {
    /**
     * Rules are not counted. For example, 10 + 5 + 20 gives 35.
     */
    override fun totalChars(): Int =
        rawContent.length +
        (codeSnippet?.code?.length ?: 0) +
        context.sumOf { it.content.length }
}
