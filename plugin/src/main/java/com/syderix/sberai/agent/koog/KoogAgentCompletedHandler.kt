/*
 * Adapts the framework's agent-completed callback into a suspend function that passes the finished
 * agent's id to the events listener.
 */
package com.syderix.sberai.agent.koog

import ai.koog.agents.core.feature.handler.agent.AgentCompletedContext

import com.syderix.sberai.agent.AgentEventsListener

class KoogAgentCompletedHandler(private val eventsManager: AgentEventsListener) : suspend (AgentCompletedContext) -> Unit {
    override suspend fun invoke(context: AgentCompletedContext) {
        val terminalType = context.agent.id

        eventsManager.onAgentCompleted(terminalType)
    }
}
