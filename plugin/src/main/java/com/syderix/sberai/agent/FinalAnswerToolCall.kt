/*
 * Holds the agent's final answer as an immutable tool call. Status and error updates go through
 * withStatus and withError, and each returns a new copy that the caller must keep.
 */
package com.syderix.sberai.agent

import com.fasterxml.jackson.annotation.JsonIgnore
import com.syderix.sberai.agent.services.ToolCallException

/**
 * Тул финального ответа.
 */
data class FinalAnswerToolCall(
    override val id: String,
    val answer: String,
    override val status: ToolCallStatus = ToolCallStatus.PREPARING,
    override val result: String? = null,
    override val errorMessage: String? = null,
    override val errorDisplayMessage: String? = null,
) : ToolCall() {
    /**
     * Jackson ignores this getter, so the fixed name is not written as a field when the call is
     * serialized.
     */
    @get:JsonIgnore
    override val toolName: String = "final_answer"

    @get:JsonIgnore
    override val toolDisplayName: String = toolName

    override fun withStatus(status: ToolCallStatus): FinalAnswerToolCall =
        copy(status = status)

    /**
     * Only the two error fields are replaced; status keeps its current value.
     */
    override fun withError(error: ToolCallException): ToolCall =
        copy(
            errorMessage = error.message,
            errorDisplayMessage = error.displayMessage,
        )
}
