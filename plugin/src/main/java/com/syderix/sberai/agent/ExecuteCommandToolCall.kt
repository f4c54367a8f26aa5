/*
 * Records a shell-command tool call with its command, optional timeout and model, and a string
 * result. Updates return modified copies.
 */
package com.syderix.sberai.agent

import com.fasterxml.jackson.annotation.JsonIgnore
import com.syderix.sberai.agent.services.ToolCallException
import com.syderix.sberai.widget.TellaVanBundle

data class ExecuteCommandToolCall(
    override val id: String,
    val command: String,
    val timeout: Long? = null,
    override val status: ToolCallStatus = ToolCallStatus.PREPARING,
    override val result: String? = null,
    override val errorMessage: String? = null,
    override val errorDisplayMessage: String? = null,
    val model: String? = null
) : ToolCall() {

    /**
     * The getter annotation keeps this name out of JSON, as with the display name below.
     */
    @get:JsonIgnore
    override val toolName: String = "run_shell_command"

    @get:JsonIgnore
    override val toolDisplayName: String = TellaVanBundle.message("giga.code.agent.tool.terminal.name")

    override fun withStatus(status: ToolCallStatus): ExecuteCommandToolCall = copy(status = status)

    /**
     * Declared to return the base ToolCall type, unlike withStatus. It copies both error texts and
     * leaves the status untouched.
     */
    override fun withError(error: ToolCallException): ToolCall =
        copy(errorMessage = error.message, errorDisplayMessage = error.displayMessage)
}
