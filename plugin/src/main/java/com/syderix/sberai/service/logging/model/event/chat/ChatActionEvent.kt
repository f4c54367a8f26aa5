/*
 * Records a user copying or inserting a chat reply as a logging event, whose extension map carries
 * the action type, client and message ids, the message list and the current chat model.
 */
package com.syderix.sberai.service.logging.model.event.chat

import com.intellij.openapi.components.service
import com.syderix.sberai.service.chat.infra.ChatSettingsService
import com.syderix.sberai.service.chat.model.ChatLoggingMessage
import com.syderix.sberai.service.logging.model.event.BasePluginEvent

data class ChatActionEvent(
    val type: Type,
    val clientId: String,
    val messageId: String,
    val messages: List<ChatLoggingMessage>,
) : BasePluginEvent<Map<String, Any>>() {
    /**
     * The map is rebuilt on each call, so the model comes from the settings service at that
     * moment, not from when the event was created.
     */
    override fun extension(): Map<String, Any> = mapOf(
        "type" to type,
        "clientId" to clientId,
        "model" to service<ChatSettingsService>().getChatModel(),
        "messageId" to messageId,
        "messages" to messages.map { it.copy(role = it.role) },
    )

    enum class Type {
        COPY,
        INSERT,
    }
}
