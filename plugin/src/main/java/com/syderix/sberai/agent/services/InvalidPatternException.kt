/*
 * Tool-call failure whose display text and detail message both come from the caller.
 */
package com.syderix.sberai.agent.services

class InvalidPatternException(
    displayMessage: String,
    message: String,
) : ToolCallException(
    displayMessage = displayMessage,
    message = message,
)
