/*
 * Captures a whole chat as one logging event, holding the model name and one record per message
 * with its role, text, reaction, and whether it was copied or inserted into the current file or a
 * new one.
 */
package com.syderix.sberai.service.logging.model.event.chat

import com.fasterxml.jackson.databind.PropertyNamingStrategies
import com.fasterxml.jackson.databind.annotation.JsonNaming
import com.syderix.sberai.service.logging.model.event.BasePluginEvent

data class ChatDumpEvent(
    val model: String,
    val messages: List<ChatMessage>,
) : BasePluginEvent<Map<String, Any>>() {

    /**
     * Jackson writes these properties in snake_case; because this nested name shadows the chat
     * model's ChatMessage, the reaction field names that type in full.
     */
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy::class)
    data class ChatMessage(
        val role: String,
        val content: String,
        val reaction: com.syderix.sberai.service.chat.model.ChatMessage.Reaction,
        val isCopied: Boolean,
        val isInsertedCurrentFile: Boolean,
        val isInsertedNewFile: Boolean,
    )

    override fun extension(): Map<String, Any> = mapOf(
        "model" to model,
        "messages" to messages,
    )

    /**
     * Shows only the freshly built extension map instead of the data-class default.
     */
    override fun toString(): String = "ChatDumpEvent(extension=${extension()})"
}
