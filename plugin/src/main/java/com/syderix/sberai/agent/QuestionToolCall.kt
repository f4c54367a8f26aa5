/*
 * Represents a tool call that asks the user one or more questions and carries their answers.
 * Status and error updates return modified copies of the data class and leave the original
 * unchanged.
 */
package com.syderix.sberai.agent

import com.fasterxml.jackson.annotation.JsonIgnore
import com.syderix.sberai.agent.services.ToolCallException
import com.syderix.sberai.widget.TellaVanBundle

data class QuestionToolCall(
    override val id: String,
    val questions: List<QuestionInfo>,
    override val status: ToolCallStatus = ToolCallStatus.PREPARING,
    override val result: QuestionResult? = null,
    override val errorMessage: String? = null,
    override val errorDisplayMessage: String? = null,
) : ToolCall() {
    /**
     * JsonIgnore on the getter keeps this fixed tool name out of the serialized output.
     */
    @get:JsonIgnore
    override val toolName: String = "ask_user_question"

    @get:JsonIgnore
    override val toolDisplayName: String = TellaVanBundle.message("giga.code.agent.tool.ask_question.name")

    override fun withStatus(status: ToolCallStatus) = copy(status = status)

    /**
     * Keeps both the exception's raw message and its display message, and leaves the status
     * unchanged.
     */
    override fun withError(error: ToolCallException) =
        copy(errorMessage = error.message, errorDisplayMessage = error.displayMessage)
}
