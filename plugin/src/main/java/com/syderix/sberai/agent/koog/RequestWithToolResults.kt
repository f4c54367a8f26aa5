package com.syderix.sberai.agent.koog

import ai.koog.agents.core.agent.context.AIAgentGraphContextBase
import ai.koog.agents.core.agent.session.AIAgentLLMWriteSession
import ai.koog.agents.core.dsl.extension.ReceivedToolResults
import ai.koog.prompt.message.Message

/**
 * Requests the next streamed LLM response for a turn where tool results have been produced,
 * optionally appending them first.
 *
 * No user message is appended and no structure definition is used.
 */
internal suspend fun AIAgentLLMWriteSession.requestWithToolResults(
    input: Boolean,
    node: AIAgentGraphContextBase,
    toolResults: ReceivedToolResults,
): Message.Assistant {
    // When false, the results are not added and the LLM is asked again on the current prompt.
    if (input) {
        // Inject the actual tool execution results into the session prompt
        appendPrompt {
            // Adds one tool-result part per result, in list order, within a single append.
            toolResults.toolResults.forEach { toolResult ->
                toolResult(toolResult.toMessagePart())
            }
        }
    }
    // With a null structure definition, tool-result turns are not requested as structured output.
    return requestLLMStreamingAndHandleLoops(node.storage, null)
}
