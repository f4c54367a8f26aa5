/*
 * Relays a finished tool call, including its result, from the framework's completion context to
 * the events listener with the shared storage.
 */
package com.syderix.sberai.agent.koog

import ai.koog.agents.core.feature.handler.tool.ToolCallCompletedContext

import com.syderix.sberai.agent.AgentEventsListener
import com.syderix.sberai.agent.AgentStorage

// Passes the completed tool call data to the listener.
suspend fun onToolCallCompletedHandler (
    it: ToolCallCompletedContext,
    eventsManager: AgentEventsListener,
    storage: AIAgentStorage,
) {
    // The cast throws unless the storage object also implements AgentStorage.
    eventsManager.onToolCallCompleted(
        storage as AgentStorage,
        it.eventId,
        it.runId,
        it.toolCallId,
        it.toolName,
        it.toolArgs,
        it.toolResult
    )

}
