package com.syderix.sberai.agent.koog

import ai.koog.agents.core.feature.handler.streaming.LLMStreamingFrameReceivedContext
import ai.koog.prompt.streaming.StreamFrame

import com.syderix.sberai.agent.AgentEventsListener

// Forwards stream frames to the listener unless history is being compressed; for the main agent
// it also collects the frames and reports token usage at the end of the stream.
suspend fun onLlmStreamingFrameReceived(
    context: LLMStreamingFrameReceivedContext,
    storage: AIAgentStorage,
    eventsManager: AgentEventsListener,
    currentStreamFrames: MutableList<StreamFrame>
) {
    val agentId = context.context.agentId
    val isCompressing = storage.get(historyCompressionKey) == true
    // While history compression is flagged, frames are neither forwarded nor collected, so
    // compression output stays hidden.
    if (isCompressing) return

    eventsManager.onLLMStreamingFrameReceived(context.streamFrame)

    val frame = context.streamFrame

    // Only main-agent frames are collected; other agents' frames go only to the listener.
    if (agentId == "agent 'main'") {
        currentStreamFrames.add(frame)

        // Token usage is reported once per stream, on its End frame.
        if (frame is StreamFrame.End) {
            val tokens = frame.metaInfo.totalTokensCount
            val maxContext = context.model.contextLength
            fireTokenUsage(eventsManager, tokens, maxContext)
        }
    }
}
