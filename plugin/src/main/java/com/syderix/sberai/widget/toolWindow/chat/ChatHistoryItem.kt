package com.syderix.sberai.widget.toolWindow.chat

import com.syderix.sberai.widget.toolWindow.chat.list.ChatListItemState
import com.syderix.sberai.widget.toolWindow.chat.model.ChatMode
import java.time.LocalDateTime
import java.util.UUID

/**
 * Описание чата в истории для UI.
 */
data class ChatHistoryItem(
    val id: UUID,
    val name: String,
    val date: LocalDateTime,
    val mode: ChatMode,
    val state: ChatListItemState,
    val hasUnreadMessages: Boolean,
)
