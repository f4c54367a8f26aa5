/*
 * Relays the start of a tool call to the events listener with the shared storage; unlike the
 * completed and failed handlers, it also passes the calling agent's id.
 */
package com.syderix.sberai.agent.koog

import ai.koog.agents.core.feature.handler.tool.ToolCallStartingContext

import com.syderix.sberai.agent.AgentEventsListener
import com.syderix.sberai.agent.AgentStorage

// Passes the tool call start data to the listener.
suspend fun onToolCallStartingHandler (
    it: ToolCallStartingContext,
    eventsManager: AgentEventsListener,
    storage: AIAgentStorage,
) {
    // The storage must also implement AgentStorage, or this cast throws.
    eventsManager.onToolCallStarting(
        storage as AgentStorage,
        it.eventId,
        it.runId,
        it.toolCallId,
        it.toolName,
        it.toolArgs,
        it.context.agentId
    )
}
