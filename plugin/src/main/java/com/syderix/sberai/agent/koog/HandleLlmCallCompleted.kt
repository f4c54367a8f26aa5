/*
 * Reports a finished non-streaming LLM call to the listener, and is skipped while history
 * compression is flagged in storage. For the agent with id "agent 'main'" it also reports token
 * usage against the model's context length, plus a prompt snapshot.
 */
package com.syderix.sberai.agent.koog

import ai.koog.agents.core.feature.handler.llm.LLMCallCompletedContext
import com.syderix.sberai.agent.AgentEventsListener

internal suspend fun handleLlmCallCompleted(
    storage: AIAgentStorage,
    eventsManager: AgentEventsListener,
    context: LLMCallCompletedContext,
) {
    val agentId = context.context.agentId
    // LLM calls made while compressing history are not reported
    val isCompression = storage.get(historyCompressionKey) ?: false
    if (isCompression) return

    eventsManager.onLLMCallCompleted(
        context.runId,
        context.eventId,
        context.response,
    )

    if (agentId == "agent 'main'") {
        // Null if the response, its metaInfo or its token count is absent.
        val usage =
            context.response
                ?.metaInfo
                ?.totalTokensCount
        val max = context.model.contextLength
        fireTokenUsage(eventsManager, usage, max)

        firePromptSnapshot(eventsManager, context.prompt, context.response)
    }
}
