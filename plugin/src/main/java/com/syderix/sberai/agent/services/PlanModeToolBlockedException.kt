/*
 * Tool-call failure for a tool refused in plan mode. toError replaces the generic ToolError with a
 * PlanModeToolBlocked message that carries only the call id.
 */
package com.syderix.sberai.agent.services

import com.syderix.sberai.agent.Message
import com.syderix.sberai.widget.TellaVanBundle

class PlanModeToolBlockedException : ToolCallException(
    displayMessage = TellaVanBundle.message("giga.code.agent.tool.plan.tool_not_allowed"),
    message = "Plan mode: tool not allowed",
) {
    override fun toError(toolCallId: String): Message.ToolMessage {
        return Message.PlanModeToolBlocked(toolCallId)
    }
}
