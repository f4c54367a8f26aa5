/*
 * A to-do list tool call as the chat keeps it: the list, which agent wrote it and the usual status
 * and error fields. Each change of status or error is returned as a new copy, and the original
 * stays as it is.
 */
package com.syderix.sberai.agent

import com.fasterxml.jackson.annotation.JsonIgnore
import kotlinx.serialization.SerialName
import com.syderix.sberai.agent.services.ToolCallException

/**
 * The agent's to-do list as written by one agent; agentId tells the main agent from subagents.
 */
data class TodoWriteToolCall(
    override val id: String,
    val todos: List<TodoItem>,
    val agentId: String,
    override val status: ToolCallStatus = ToolCallStatus.PREPARING,
    override val result: String? = null,
    override val errorMessage: String? = null,
    override val errorDisplayMessage: String? = null,
) : ToolCall() {
    /**
     * The name is fixed per class and left out of the JSON, because ToolCall's "_type" property
     * already identifies the subclass.
     */
    @get:JsonIgnore
    override val toolName: String = "todo_write"

    @get:JsonIgnore
    override val toolDisplayName: String = toolName

    /**
     * The return type is narrowed so that callers can keep using copy on the result.
     */
    override fun withStatus(status: ToolCallStatus): TodoWriteToolCall = copy(status = status)

    /**
     * Only the two error texts change; the status stays as it was.
     */
    override fun withError(error: ToolCallException): ToolCall =
        copy(errorMessage = error.message, errorDisplayMessage = error.displayMessage)

    data class TodoItem(
        val content: String,
        val status: TodoStatus,
        val id: String,
    )

    enum class TodoStatus {
        @SerialName("pending") PENDING,
        @SerialName("in_progress") IN_PROGRESS,
        @SerialName("completed") COMPLETED,
    }
}
