/*
 * Opens a streamed LLM call unless history compression is flagged: it notifies the listener with
 * the agent id, and for the main agent empties the shared frame list so the completion handler
 * assembles only this call's frames.
 */
package com.syderix.sberai.agent.koog

import ai.koog.agents.core.feature.handler.streaming.LLMStreamingStartingContext
import ai.koog.prompt.streaming.StreamFrame
import com.syderix.sberai.agent.AgentEventsListener

internal suspend fun handleLlmStreamingStarting(
    storage: AIAgentStorage,
    eventsManager: AgentEventsListener,
    currentStreamFrames: MutableList<StreamFrame>,
    it: LLMStreamingStartingContext,
) {
    // LLM calls made while compressing history are not reported
    val isCompression = storage.get(historyCompressionKey) ?: false
    if (isCompression) return
    eventsManager.onLLMCallStarting(it.context.agentId)
    if (it.context.agentId == "agent 'main'") currentStreamFrames.clear()
}
