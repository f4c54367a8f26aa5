/*
 * Returns the user input unchanged after calling the context's maybeCompactHistory with that
 * input, the compression flag and the strategy.
 */
package com.syderix.sberai.agent.koog

import ai.koog.agents.core.agent.context.AIAgentGraphContextBase
import ai.koog.agents.core.dsl.extension.HistoryCompressionStrategy

public suspend fun compactBeforeUserInput(
    node: AIAgentGraphContextBase,
    input: String,
    compressHistory: Boolean,
    compressionStrategy: HistoryCompressionStrategy,
): String {
    node.maybeCompactHistory(
        input,
        compressHistory = compressHistory,
        compressionStrategy = compressionStrategy,
    )
    // The original text is passed on untouched.
    return input
}
