/*
 * Passes tool results through unchanged after calling the graph context's maybeCompactHistory with
 * the given flag and strategy, so it can sit as a step ahead of the results.
 */
package com.syderix.sberai.agent.koog

import ai.koog.agents.core.agent.context.AIAgentGraphContextBase
import ai.koog.agents.core.dsl.extension.HistoryCompressionStrategy
import ai.koog.agents.core.dsl.extension.ReceivedToolResults

public suspend fun compactBeforeToolResults(
    node: AIAgentGraphContextBase,
    results: ReceivedToolResults,
    compressHistory: Boolean,
    compressionStrategy: HistoryCompressionStrategy,
): ReceivedToolResults {
    node.maybeCompactHistory(
        results,
        compressHistory = compressHistory,
        compressionStrategy = compressionStrategy,
    )
    // The same results object is handed back to the next step.
    return results
}
