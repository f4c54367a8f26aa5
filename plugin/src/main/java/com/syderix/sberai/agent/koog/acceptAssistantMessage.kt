/*
 * Accepts every assistant message, ignoring both the context and the message.
 */
package com.syderix.sberai.agent.koog

import ai.koog.agents.core.agent.context.AIAgentGraphContextBase
import ai.koog.prompt.message.Message

private suspend fun acceptAssistantMessage(
    context: AIAgentGraphContextBase,
    message: Message.Assistant,
): Boolean = true
