/*
 * Describes one glob search by the agent: a pattern and an optional base path go in, and a
 * FileSearchResult is filled in later. Being an immutable data class, it changes only through
 * withStatus and withError, each of which returns a copy.
 */
package com.syderix.sberai.agent

import com.fasterxml.jackson.annotation.JsonIgnore
import com.syderix.sberai.agent.services.FileSearchResult
import com.syderix.sberai.agent.services.ToolCallException
import com.syderix.sberai.widget.TellaVanBundle

/**
 * Тул для поиска файлов/директорий по GLOB-паттерну.
 * [path] - путь к директории, в которой нужно искать файлы
 * [pattern] - GLOB-паттерн для поиска файлов
 * [result] - найденные файлы/директории
 */
data class GlobToolCall(
    override val id: String,
    val pattern: String,
    val path: String? = null,
    override val status: ToolCallStatus = ToolCallStatus.PREPARING,
    override val result: FileSearchResult? = null,
    override val errorMessage: String? = null,
    override val errorDisplayMessage: String? = null,
) : ToolCall() {
    @get:JsonIgnore
    override val toolName: String = "glob"

    /**
     * The bundle lookup runs once for each instance, both on construction and on every copy, and
     * Jackson skips the getter.
     */
    @get:JsonIgnore
    override val toolDisplayName: String = TellaVanBundle.message("giga.code.agent.tool.glob.name")

    override fun withStatus(status: ToolCallStatus): GlobToolCall =
        copy(status = status)

    /**
     * Status is left unchanged here, so a caller that also needs a new status chains withStatus.
     */
    override fun withError(error: ToolCallException): ToolCall =
        copy(
            errorMessage = error.message,
            errorDisplayMessage = error.displayMessage,
        )
}
