package com.syderix.sberai.agent.koog

import ai.koog.agents.core.agent.context.AIAgentGraphContextBase
import ai.koog.agents.core.agent.session.AIAgentLLMWriteSession
import ai.koog.prompt.message.Message
import ai.koog.prompt.structure.StructureDefinition

/**
 * Appends the user input (when not empty) and requests a streamed LLM response,
 * using the node's storage and the given structure definition.
 */
internal suspend fun AIAgentLLMWriteSession.requestWithInput(
    input: String,
    node: AIAgentGraphContextBase,
    structureDefinition: StructureDefinition?,
): Message.Assistant {
    // An empty string appends no user message; the request then runs on the prompt as it already
    // stands.
    if (input.isNotEmpty()) {
        appendPrompt { user(input) }
    }
    return requestLLMStreamingAndHandleLoops(node.storage, structureDefinition)
}
