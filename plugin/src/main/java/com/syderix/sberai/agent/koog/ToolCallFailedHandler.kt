/*
 * Relays a failed tool call to the events listener with the shared storage, sending the failure
 * message where the completed handler sends a result.
 */
package com.syderix.sberai.agent.koog

import ai.koog.agents.core.feature.handler.tool.ToolCallFailedContext

import com.syderix.sberai.agent.AgentEventsListener
import com.syderix.sberai.agent.AgentStorage

// Passes the failed tool call data to the listener.
suspend fun onToolCallFailedHandler (
    it: ToolCallFailedContext,
    eventsManager: AgentEventsListener,
    storage: AIAgentStorage,
) {
    // Throws ClassCastException if the storage does not also implement AgentStorage.
    eventsManager.onToolCallFailed(
        storage as AgentStorage,
        it.eventId,
        it.runId,
        it.toolCallId,
        it.toolName,
        it.toolArgs,
        it.message
    )

}
