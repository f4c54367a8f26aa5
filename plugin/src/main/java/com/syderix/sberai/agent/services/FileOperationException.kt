package com.syderix.sberai.agent.services

/**
 * Exception thrown when file operations fail with user-friendly messages.
 *
 * The [displayMessage] is shown to users in the UI, while [message] contains
 * technical details for logging and debugging.
 *
 * @param displayMessage User-friendly message shown in chat output
 * @param message Technical error details for logs and exception tracking
 */
class FileOperationException(
    displayMessage: String,
    message: String
) : ToolCallException(displayMessage, message)
