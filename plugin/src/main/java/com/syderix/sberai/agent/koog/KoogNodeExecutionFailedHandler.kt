/*
 * Logs a warning when a graph node fails, with the failure context and its resolved model; no
 * listener is notified.
 */
package com.syderix.sberai.agent.koog

import ai.koog.agents.core.feature.handler.node.NodeExecutionFailedContext
import io.github.oshai.kotlinlogging.KotlinLogging

private val logger = KotlinLogging.logger {}

class KoogNodeExecutionFailedHandler : suspend (NodeExecutionFailedContext) -> Unit {
    override suspend fun invoke(context: NodeExecutionFailedContext) {
        val model = context.context.resolveLlModel()
        logger.warn { "Node execution failed: $context, model=$model" }
    }
}
