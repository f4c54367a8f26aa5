/*
 * Sends chat-window telemetry through send for successful tool calls and for skill invocations.
 * The tool-call payload is filled according to the call's runtime type.
 */
package com.syderix.sberai.service.logging.model.telemetry

import com.syderix.sberai.agent.McpToolCall
import com.syderix.sberai.agent.SkillToolCall
import com.syderix.sberai.agent.ToolCall
import com.syderix.sberai.service.logging.send

object ToolCallTelemetry {
    fun fireToolCallSuccess(toolCall: ToolCall) {
        // The safe casts give null on a mismatch, so each pair of skill or MCP fields stays null
        // unless the call is of that type.
        val skillToolCall = toolCall as? SkillToolCall
        val mcpToolCall = toolCall as? McpToolCall

        val payload = ToolCallEventPayload(
            toolName = toolCall.toolName,
            skillName = skillToolCall?.name,
            isBuiltInSkill = skillToolCall?.isBuiltIn,
            mcpServerName = mcpToolCall?.serverName,
            isBuiltInMcp = mcpToolCall?.isBuiltIn
        )
        send("chat_window.agent.tool_call", payload)
    }

    fun fireSkillInvoked(skillName: String, isBuiltInSkill: Boolean) {
        val payload = SkillInvokedEventPayload(
            skillName = skillName,
            isBuiltInSkill = isBuiltInSkill
        )
        send("chat_window.skill.invoked", payload)
    }
}
