/*
 * Immutable snapshot of one chat: its UUID, list-item state, and an unread-messages flag.
 */
package com.syderix.sberai.widget.toolWindow.chat

import com.syderix.sberai.widget.toolWindow.chat.list.ChatListItemState
import java.util.UUID

data class ChatPanelInfo(
    val id: UUID,
    val state: ChatListItemState,
    val hasUnreadMessages: Boolean
)
