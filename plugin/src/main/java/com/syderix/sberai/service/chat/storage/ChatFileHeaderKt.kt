@file:JvmName("ChatFileHeaderKt")

package com.syderix.sberai.service.chat.storage

import com.syderix.sberai.agent.AgentChatState
import com.syderix.sberai.service.chat.infra.Chat
import com.syderix.sberai.service.chat.infra.toChatName
import java.time.Instant
import java.time.ZoneId

/**
 * Name falls back to one derived from messages, then empty.
 */
fun Chat.toFileHeader(): ChatFileHeader = ChatFileHeader(
    id,
    name ?: messages.toChatName() ?: "",
    date,
    type = "ask",
    lastTokenUsage = lastTokenUsage,
    hasUnreadMessages = hasUnreadMessages,
)

/**
 * updatedAt holds epoch milliseconds, shown as local time; unnamed chats use their id.
 */
fun AgentChatState.toFileHeader(): ChatFileHeader = ChatFileHeader(
    id,
    chatName ?: id.toString(),
    updatedAt.let { Instant.ofEpochMilli(it).atZone(ZoneId.systemDefault()).toLocalDateTime() },
    type = "agent",
    hasUnreadMessages = hasUnreadMessages,
)
