/*
 * Carries a read-only snapshot of one agent chat: its id, optional name, timestamp, list state,
 * unread flag and ask-mode flag.
 */
package com.syderix.sberai.agent.services

import com.syderix.sberai.widget.toolWindow.chat.list.ChatListItemState
import java.time.LocalDateTime
import java.util.UUID

data class AgentChatInfo(
    val id: UUID,
    val name: String?,
    val date: LocalDateTime,
    val state: ChatListItemState,
    val hasUnreadMessages: Boolean,
    val askMode: Boolean,
)
