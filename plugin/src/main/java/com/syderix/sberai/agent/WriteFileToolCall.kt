/*
 * A whole-file write, shown as a diff card. initialContent starts as null; KoogAgent fills it from
 * the file on disk when the call starts running, so the card can compare the old text with the
 * new.
 */
package com.syderix.sberai.agent

import com.fasterxml.jackson.annotation.JsonIgnore
import com.syderix.sberai.agent.services.ToolCallException

/**
 * Writes a whole file; content is the file's new text, so it is also the final content.
 */
data class WriteFileToolCall(
    override val id: String,
    override val filePath: String,
    val content: String,
    override val status: ToolCallStatus = ToolCallStatus.PREPARING,
    override val result: String? = null,
    override val errorMessage: String? = null,
    override val errorDisplayMessage: String? = null,
    override val initialContent: String? = null,
    override val model: String? = null,
) : DiffToolCall() {
    @get:JsonIgnore
    override val toolName: String = "write_file"

    @get:JsonIgnore
    override val toolDisplayName: String = toolName

    /**
     * The return type is narrowed so that the result can be copied again without a cast.
     */
    override fun withStatus(status: ToolCallStatus): WriteFileToolCall = copy(status = status)

    /**
     * Only the error texts change; the status is left for the caller to set.
     */
    override fun withError(error: ToolCallException): ToolCall =
        copy(errorMessage = error.message, errorDisplayMessage = error.displayMessage)

    /**
     * This is the requested text, not a fresh read of the disk; KoogAgent reads the file itself
     * after the call completes.
     */
    @get:JsonIgnore
    override val finalContent: String
        get() = content
}
