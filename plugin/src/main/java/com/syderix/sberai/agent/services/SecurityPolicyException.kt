/*
 * Tool-call failure with caller-supplied messages, explicitly marked not hidden, unlike the
 * default.
 */
package com.syderix.sberai.agent.services

class SecurityPolicyException(
    displayMessage: String,
    message: String,
) : ToolCallException(
    displayMessage = displayMessage,
    message = message,
    hidden = false,
)
