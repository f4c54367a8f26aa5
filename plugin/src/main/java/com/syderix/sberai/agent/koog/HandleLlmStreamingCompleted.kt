/*
 * Closes out a streamed LLM call unless history compression is flagged. It reports completion
 * without a response object, and for the main agent it rebuilds the reply from the frame list
 * shared with handleLlmStreamingStarting, empties that list, then sends a prompt snapshot.
 */
package com.syderix.sberai.agent.koog

import ai.koog.agents.core.feature.handler.streaming.LLMStreamingCompletedContext
import ai.koog.agents.features.eventHandler.feature.EventHandlerConfig
import ai.koog.prompt.streaming.StreamFrame
import com.syderix.sberai.agent.AgentEventsListener
import com.syderix.sberai.agent.koog.upstreamfix.toMessageResponse

internal suspend fun handleLlmStreamingCompleted(
    storage: AIAgentStorage,
    eventsManager: AgentEventsListener,
    eventHandlerConfig: EventHandlerConfig,
    currentStreamFrames: MutableList<StreamFrame>,
    context: LLMStreamingCompletedContext,
) {
    // LLM calls made while compressing history are not reported
    val isCompression = storage.get(historyCompressionKey) ?: false
    if (isCompression) return
    eventsManager.onLLMCallCompleted(context.runId, context.eventId, null)
    if (context.context.agentId == "agent 'main'") {
        // Rebuild the assistant message from the collected frames; failures yield null
        val assembled = eventHandlerConfig.runCatching { currentStreamFrames.toMessageResponse() }.getOrNull()
        // Emptying after assembly keeps this call's frames out of the next main-agent snapshot,
        // even when assembly failed.
        currentStreamFrames.clear()
        firePromptSnapshot(eventsManager, context.prompt, assembled)
    }
}
