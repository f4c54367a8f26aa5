/*
 * Reports whether an assistant message is blank by delegating to isBlankResponse; the context is
 * unused.
 */
package com.syderix.sberai.agent.koog

import ai.koog.agents.core.agent.context.AIAgentGraphContextBase
import ai.koog.prompt.message.Message

private suspend fun isBlankAssistantResponse(
    context: AIAgentGraphContextBase,
    message: Message.Assistant,
): Boolean = message.isBlankResponse()
