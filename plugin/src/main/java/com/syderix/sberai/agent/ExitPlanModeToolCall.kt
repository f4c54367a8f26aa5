/*
 * Represents an exit-plan-mode tool call as an immutable value. Changing its status or attaching
 * an error yields a copy and leaves the original intact.
 */
package com.syderix.sberai.agent

import com.fasterxml.jackson.annotation.JsonIgnore
import com.syderix.sberai.agent.services.ToolCallException
import com.syderix.sberai.widget.TellaVanBundle

data class ExitPlanModeToolCall(
    override val id: String,
    override val status: ToolCallStatus = ToolCallStatus.PREPARING,
    override val result: Any? = null,
    override val errorMessage: String? = null,
    override val errorDisplayMessage: String? = null,
) : ToolCall() {

    /**
     * Constant tool name and bundle-resolved display name are both hidden from Jackson
     * serialization by their getter annotations.
     */
    @get:JsonIgnore
    override val toolName: String = "exit_plan_mode"

    @get:JsonIgnore
    override val toolDisplayName: String = TellaVanBundle.message("giga.code.agent.tool.exit_plan.name")

    override fun withStatus(status: ToolCallStatus): ExitPlanModeToolCall =
        copy(status = status)

    /**
     * Only the two error messages change; the status stays whatever it was before.
     */
    override fun withError(error: ToolCallException): ExitPlanModeToolCall =
        copy(errorMessage = error.message, errorDisplayMessage = error.displayMessage)
}
