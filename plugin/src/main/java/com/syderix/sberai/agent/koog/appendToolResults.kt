/*
 * Appends received tool results to the agent's LLM prompt and then passes them on unchanged: the
 * public function opens a write session, and the private overload adds the results inside it.
 */
package com.syderix.sberai.agent.koog

import ai.koog.agents.core.agent.context.AIAgentGraphContextBase
import ai.koog.agents.core.agent.session.AIAgentLLMWriteSession
import ai.koog.agents.core.dsl.extension.ReceivedToolResults

public suspend fun appendToolResults(
    node: AIAgentGraphContextBase,
    results: ReceivedToolResults,
): ReceivedToolResults {
    node.llm.writeSession {
        appendToolResults(results, this)
    }
    // Returns the same object it was given, so the step works as a pass-through.
    return results
}

/**
 * Отправляет результаты выполнения всех инструментов обратно в LLM
 * одним пользовательским сообщением.
 */
private suspend fun appendToolResults(
    results: ReceivedToolResults,
    writeSession: AIAgentLLMWriteSession,
) {
    writeSession.appendPrompt {
        user {
            for (it in results.toolResults) {
                toolResult(it.toMessagePart())
            }
        }
    }
}
