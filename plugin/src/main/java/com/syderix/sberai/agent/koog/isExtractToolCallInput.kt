/*
 * True only when the input parses to a router input whose target node is extractToolCall; a null
 * parse gives false.
 */
package com.syderix.sberai.agent.koog

import ai.koog.agents.core.agent.context.AIAgentGraphContextBase

private suspend fun isExtractToolCallInput(
    context: AIAgentGraphContextBase,
    input: String,
): Boolean = input.toRouterInput()?.targetNode == "extractToolCall"
