package com.syderix.sberai.agent.koog

import ai.koog.agents.core.agent.context.AIAgentGraphContextBase
import ai.koog.agents.core.dsl.extension.ReceivedToolResults

/**
 * Returns the same results object, so the caller can chain it to the next step.
 */
public suspend fun appendToolResults(
    node: AIAgentGraphContextBase,
    results: ReceivedToolResults,
): ReceivedToolResults {
    node.llm.writeSession {
        appendToolResultsSession(results)
    }
    return results
}
