/*
 * Shared view of chat entries. The character count is the length of the raw text, and only a
 * UserRequest returns its context; every other item returns an empty list.
 */
package com.syderix.sberai.client.chat.model

import java.time.LocalDateTime

sealed interface ChatItem {
    val rawContent: String
    val time: LocalDateTime

    fun totalChars(): Int {
        return rawContent.length
    }

    fun context(): List<ChatRequest.Message.Context> {
        return (this as? UserRequest)?.context.orEmpty()
    }
}
