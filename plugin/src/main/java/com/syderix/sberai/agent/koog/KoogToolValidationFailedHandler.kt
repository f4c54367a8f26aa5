/*
 * Reports a tool-argument validation failure to the listener as a failed tool call, passing the
 * storage, event, run and call ids, tool name, arguments and message.
 */
package com.syderix.sberai.agent.koog

import ai.koog.agents.core.feature.handler.tool.ToolValidationFailedContext

import com.syderix.sberai.agent.AgentEventsListener
import com.syderix.sberai.agent.AgentStorage

class KoogToolValidationFailedHandler(private val eventsManager: AgentEventsListener, private val agentStorage: AIAgentStorage) :
    suspend (ToolValidationFailedContext) -> Unit {
    override suspend fun invoke(context: ToolValidationFailedContext) {
        // The storage must be an AgentStorage, otherwise this cast throws ClassCastException.
        val typedAgentStorage = agentStorage as AgentStorage

        eventsManager.onToolCallFailed(
            typedAgentStorage,
            context.eventId,
            context.runId,
            context.toolCallId,
            context.toolName,
            context.toolArgs,
            context.message
        )
    }
}
