/*
 * Logs a user's reaction to a chat message as an event whose extension holds the message id, the
 * related messages and the reaction name.
 */
package com.syderix.sberai.service.logging.model.event.chat

import com.syderix.sberai.service.chat.model.ChatLoggingMessage
import com.syderix.sberai.service.chat.model.ChatMessage
import com.syderix.sberai.service.logging.model.event.BasePluginEvent
import com.syderix.sberai.util.ObjectMapperUtils
import java.util.Locale

data class ChatReactionEvent(
    val messageId: String,
    val messages: List<ChatLoggingMessage>,
    val reaction: ChatMessage.Reaction,
) : BasePluginEvent<Map<String, Any>>() {
    /**
     * The messages go in as a single JSON string instead of a list, and the reaction name is
     * uppercased with the default locale.
     */
    override fun extension(): Map<String, Any> = mapOf(
        "messageId" to messageId,
        "messages" to ObjectMapperUtils.getInstance().writeValueAsString(messages),
        "reaction" to reaction.name.uppercase(Locale.getDefault()),
    )

    override fun toString(): String = "ChatReactionEvent(extension=${extension()})"
}
