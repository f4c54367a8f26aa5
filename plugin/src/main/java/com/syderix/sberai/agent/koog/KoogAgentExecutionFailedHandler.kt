/*
 * Logs a failed agent run with its context and resolved model, then notifies the listener with the
 * agent's id.
 */
package com.syderix.sberai.agent.koog

import ai.koog.agents.core.feature.handler.agent.AgentExecutionFailedContext

import com.syderix.sberai.agent.AgentEventsListener
import io.github.oshai.kotlinlogging.KotlinLogging

private val logger = KotlinLogging.logger {}

class KoogAgentExecutionFailedHandler(private val eventsManager: AgentEventsListener) :
    suspend (AgentExecutionFailedContext) -> Unit {
    override suspend fun invoke(context: AgentExecutionFailedContext) {
        val model = context.context.resolveLlModel()
        // The model is resolved even when warn logging is off.
        logger.warn { "Agent execution failed: $context, model=$model" }
        eventsManager.onAgentExecutionFailed(context.agent.id)
    }
}
