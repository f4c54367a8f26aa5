/*
 * Reports the start of each LLM call to the events listener by agent id, unless the shared agent
 * storage flags that history compression is running.
 */
package com.syderix.sberai.agent.koog

import ai.koog.agents.core.feature.handler.llm.LLMCallStartingContext

import com.syderix.sberai.agent.AgentEventsListener

class KoogLlmCallStartingHandler(
    private val agentStorage: AIAgentStorage,
    private val eventsManager: AgentEventsListener
) :
    suspend (LLMCallStartingContext) -> Unit {
    override suspend fun invoke(context: LLMCallStartingContext) {
        // Skip emitting starting event for internal compression calls
        if (agentStorage.get<Boolean>(historyCompressionKey) != true) {
            // A flag that was never set reads as null, so the event is still sent.
            eventsManager.onLLMCallStarting(context.context.agentId)
        }
    }
}
