/*
 * Immutable record of an edit tool call that applies a list of old-to-new string edits to one
 * file. As a DiffToolCall it keeps the file's initial content and a computed final content. Status
 * and errors change only through copies.
 */
package com.syderix.sberai.agent

import com.fasterxml.jackson.annotation.JsonIgnore
import com.syderix.sberai.agent.services.ToolCallException
import com.syderix.sberai.widget.TellaVanBundle

data class MultiEditFileToolCall(
    override val id: String,
    override val filePath: String,
    val edits: List<Edit>,
    override val status: ToolCallStatus = ToolCallStatus.PREPARING,
    override val result: String? = null,
    override val errorMessage: String? = null,
    override val errorDisplayMessage: String? = null,
    override val initialContent: String? = null,
    val computedFinalContent: String? = null,
    override val model: String? = null,
) : DiffToolCall() {

    @get:JsonIgnore
    override val toolName: String = "edit"

    @get:JsonIgnore
    override val toolDisplayName: String = TellaVanBundle.message("giga.code.agent.tool.edit.name")

    override fun withStatus(status: ToolCallStatus): MultiEditFileToolCall =
        copy(status = status)

    /**
     * Fills both error texts from the exception but leaves status as it was.
     */
    override fun withError(error: ToolCallException): ToolCall =
        copy(errorMessage = error.message, errorDisplayMessage = error.displayMessage)

    data class Edit(
        val oldString: String,
        val newString: String,
        val replaceAll: Boolean = false,
    )

    /**
     * Stays non-null, giving an empty string until computedFinalContent has been set.
     */
    @get:JsonIgnore
    override val finalContent: String
        get() = computedFinalContent ?: ""
}
