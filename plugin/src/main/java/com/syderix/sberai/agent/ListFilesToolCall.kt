/*
 * Describes one directory listing by the agent: a path and optional ignore patterns go in, and a
 * FileSearchResult holds the entries found. Updates never mutate the instance; withStatus and
 * withError return copies that replace the old call.
 */
package com.syderix.sberai.agent

import com.fasterxml.jackson.annotation.JsonIgnore
import com.syderix.sberai.agent.services.FileSearchResult
import com.syderix.sberai.agent.services.ToolCallException
import com.syderix.sberai.widget.TellaVanBundle

/**
 * Тул для листинга директории.
 * [path] - путь к директории, в которой нужно искать файлы
 * [ignore] - паттерны для исключения файлов или директорий
 * [result] - найденные файлы/директории
 */
data class ListFilesToolCall(
    override val id: String,
    val path: String,
    val ignore: List<String>? = null,
    override val status: ToolCallStatus = ToolCallStatus.PREPARING,
    override val result: FileSearchResult? = null,
    override val errorMessage: String? = null,
    override val errorDisplayMessage: String? = null,
) : ToolCall() {
    /**
     * Jackson skips this getter, so the name stays out of the serialized fields.
     */
    @get:JsonIgnore
    override val toolName: String = "list_directory"

    @get:JsonIgnore
    override val toolDisplayName: String = TellaVanBundle.message("giga.code.agent.tool.ls.name")

    override fun withStatus(status: ToolCallStatus): ListFilesToolCall =
        copy(status = status)

    /**
     * Only the message fields change here, and the status stays as it was.
     */
    override fun withError(error: ToolCallException): ToolCall =
        copy(
            errorMessage = error.message,
            errorDisplayMessage = error.displayMessage,
        )
}
