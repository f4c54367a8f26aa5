/*
 * Holds one chat as an immutable record of message pairs, plus an id, optional name, timestamp,
 * token usage and unread flag.
 */
package com.syderix.sberai.service.chat.infra

import com.fasterxml.jackson.annotation.JsonIgnore
import com.syderix.sberai.client.chat.model.ChatPair
import com.syderix.sberai.widget.TellaVanBundle
import com.syderix.sberai.widget.toolWindow.chat.state.TokenUsage
import java.time.LocalDateTime
import java.util.UUID

data class Chat(
    val id: UUID = UUID.randomUUID(),

    val name: String? = null,

    val messages: List<ChatPair> = listOf(),

    val date: LocalDateTime = LocalDateTime.now(),

    val lastTokenUsage: TokenUsage? = null,

    val hasUnreadMessages: Boolean = false
) {

    /**
     * Derived from messages; JsonIgnore keeps it out of JSON output.
     */
    @get:JsonIgnore
    val size: Int
        get() = messages.size

    @get:JsonIgnore
    val isEmpty: Boolean
        get() = messages.isEmpty()

    fun getNameOrDefault(): String {
        return name ?: TellaVanBundle.message("giga.code.chat.message.new.chat")
    }

    /**
     * Only id decides equality and hashCode, so copies with other messages or names still count as
     * the same chat.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is Chat) {
            return false
        }
        return id == other.id
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }
}
