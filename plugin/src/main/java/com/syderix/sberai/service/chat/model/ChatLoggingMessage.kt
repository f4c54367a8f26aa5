/*
 * Holds one message for logging, with an optional id of the message it replies to.
 */
package com.syderix.sberai.service.chat.model

data class ChatLoggingMessage(
    var id: String,
    var replyToId: String? = null,
    val text: String,
    val role: ChatMessage.Role,
)
