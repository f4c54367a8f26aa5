/*
 * A tool call that replaces oldString with newString in one file. Status and error changes return
 * data class copies, and the resulting text is kept precomputed in computedFinalContent.
 */
package com.syderix.sberai.agent

import com.fasterxml.jackson.annotation.JsonIgnore
import com.syderix.sberai.agent.services.ToolCallException
import com.syderix.sberai.widget.TellaVanBundle

@Deprecated(
    "Use MultiEditFileToolCall instead. Kept for backward compatibility with old chat state deserialization.",
)
data class EditFileToolCall(
    override val id: String,
    override val filePath: String,
    val oldString: String,
    val newString: String,
    val replaceAll: Boolean = false,
    override val status: ToolCallStatus = ToolCallStatus.PREPARING,
    override val result: String? = null,
    override val errorMessage: String? = null,
    override val errorDisplayMessage: String? = null,
    override val initialContent: String? = null,
    val computedFinalContent: String? = null,
    override val model: String? = null,
) : DiffToolCall() {

    /**
     * JsonIgnore on these getters keeps the fixed values out of saved state, so only constructor
     * fields are written and read back.
     */
    @get:JsonIgnore
    override val toolName: String = "edit"

    @get:JsonIgnore
    override val toolDisplayName: String = TellaVanBundle.message("giga.code.agent.tool.edit.name")

    override fun withStatus(status: ToolCallStatus): EditFileToolCall = copy(status = status)

    /**
     * Only the two message fields change here; the status stays as it was.
     */
    override fun withError(error: ToolCallException): ToolCall = copy(
        errorMessage = error.message,
        errorDisplayMessage = error.displayMessage,
    )

    /**
     * A missing computed result reads as an empty string, never null.
     */
    @get:JsonIgnore
    override val finalContent: String
        get() = computedFinalContent ?: ""
}
