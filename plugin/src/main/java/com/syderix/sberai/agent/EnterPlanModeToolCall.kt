/*
 * Describes an enter-plan-mode tool call as an immutable value. Status and error updates return
 * new copies instead of mutating the instance.
 */
package com.syderix.sberai.agent

import com.fasterxml.jackson.annotation.JsonIgnore
import com.syderix.sberai.agent.services.ToolCallException
import com.syderix.sberai.widget.TellaVanBundle

data class EnterPlanModeToolCall(
    override val id: String,
    override val status: ToolCallStatus = ToolCallStatus.PREPARING,
    override val result: Any? = null,
    override val errorMessage: String? = null,
    override val errorDisplayMessage: String? = null,
) : ToolCall() {

    /**
     * Jackson ignores the getters of the fixed tool name and the localized display name, so
     * neither appears in serialized JSON.
     */
    @get:JsonIgnore
    override val toolName: String = "enter_plan_mode"

    @get:JsonIgnore
    override val toolDisplayName: String = TellaVanBundle.message("giga.code.agent.tool.enter_plan.name")

    override fun withStatus(status: ToolCallStatus): EnterPlanModeToolCall =
        copy(status = status)

    /**
     * Copies both error texts but leaves the status unchanged, so callers must set the status
     * separately.
     */
    override fun withError(error: ToolCallException): EnterPlanModeToolCall =
        copy(errorMessage = error.message, errorDisplayMessage = error.displayMessage)
}
