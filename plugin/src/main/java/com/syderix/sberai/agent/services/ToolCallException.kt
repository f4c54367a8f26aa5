package com.syderix.sberai.agent.services

import com.syderix.sberai.agent.Message
import org.jetbrains.annotations.Nls

/**
 * This is the base for tool failures. displayMessage is shown to the user, message becomes the
 * tool error text, and hidden defaults to true.
 */
abstract class ToolCallException(
    @Nls val displayMessage: String,
    message: String,
    val hidden: Boolean = true,
) : Exception(message) {
  
  /**
   * Converts this exception to a ToolError message.
   * Override this method to return a specialized error type (e.g. NonUniqueSearch).
   * Default implementation produces a generic ToolError.
   */
  open fun toError(toolCallId: String): Message.ToolMessage {
    // Falls back to toString() when message is null, so the error text is never null.
    return Message.ToolError(toolCallId, message ?: toString())
  }
}
