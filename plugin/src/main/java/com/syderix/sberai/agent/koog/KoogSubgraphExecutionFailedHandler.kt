/*
 * Logs a warning when a subgraph fails, with the failure context and resolved model; unlike the
 * agent-level failure handler, it notifies no listener.
 */
package com.syderix.sberai.agent.koog

import ai.koog.agents.core.feature.handler.subgraph.SubgraphExecutionFailedContext
import io.github.oshai.kotlinlogging.KotlinLogging

private val logger = KotlinLogging.logger {}

class KoogSubgraphExecutionFailedHandler : suspend (SubgraphExecutionFailedContext) -> Unit {
    override suspend fun invoke(context: SubgraphExecutionFailedContext) {
        val model = context.context.resolveLlModel()
        logger.warn { "Subgraph execution failed: $context, model=$model" }
    }
}
