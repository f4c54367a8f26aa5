package com.syderix.sberai.service.chat.infra

import com.syderix.sberai.service.chat.model.ChatMessage
import java.time.LocalDate
import java.util.UUID

data class Chat(
    val id: UUID = UUID.randomUUID(),
    val messages: MutableList<ChatMessage> = mutableListOf(),
    var date: LocalDate = LocalDate.now(),
) {
    fun add(message: ChatMessage) {
        messages += message
        date = LocalDate.now()
        trimMessagesIfNeeded()
    }

    // Drops the oldest messages so that the remaining ones fit into MAX_CHAT_CHARS
    fun trimMessagesIfNeeded() {
        var trimToIndex = -1
        var chars = 0
        // Walks from the newest message; the first one that pushes the running total past
        // MAX_CHAT_CHARS is dropped together with every older message, but the newest
        // message is always kept.
        for (i in messages.size - 1 downTo 0) {
            chars += messages[i].totalChars()
            if (chars > MAX_CHAT_CHARS) {
                trimToIndex = minOf(i, messages.size - 2)
                break
            }
        }
        if (trimToIndex >= 0) {
            messages.subList(0, trimToIndex + 1).clear()
            date = LocalDate.now()
        }
    }
}
