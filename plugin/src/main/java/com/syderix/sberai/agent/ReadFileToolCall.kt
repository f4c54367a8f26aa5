/*
 * Records one read-file tool call as an immutable value: its path, optional offset and limit,
 * status, result text and errors. withStatus and withError return changed copies.
 */
package com.syderix.sberai.agent

import com.fasterxml.jackson.annotation.JsonIgnore
import com.syderix.sberai.agent.services.ToolCallException
import com.syderix.sberai.widget.TellaVanBundle

/**
 * Tool call for a file read operation.
 *
 * The raw JSON-serializable arguments (`offset`, `limit`) are stored directly.
 */
data class ReadFileToolCall(
    override val id: String,
    val filePath: String,
    val offset: Int? = null,
    val limit: Int? = null,
    override val status: ToolCallStatus = ToolCallStatus.PREPARING,
    override val result: String? = null,
    override val errorMessage: String? = null,
    override val errorDisplayMessage: String? = null,
) : ToolCall() {

    @get:JsonIgnore
    override val toolName: String = "read_file"

    /**
     * Looked up from the message bundle when each instance is built, and kept out of JSON like the
     * tool name.
     */
    @get:JsonIgnore
    override val toolDisplayName: String = TellaVanBundle.message("giga.code.agent.tool.read.name")

    override fun withStatus(status: ToolCallStatus) = copy(status = status)

    /**
     * Status and result stay unchanged, and only the two error fields are replaced.
     */
    override fun withError(error: ToolCallException): ToolCall =
        copy(errorMessage = error.message, errorDisplayMessage = error.displayMessage)
}
