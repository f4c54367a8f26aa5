/*
 * Fallback mapping that turns any assistant message into an empty string, ignoring both inputs.
 */
package com.syderix.sberai.agent.koog

import ai.koog.agents.core.agent.context.AIAgentGraphContextBase
import ai.koog.prompt.message.Message

private suspend fun assistantToEmptyTextFallback(
    context: AIAgentGraphContextBase,
    message: Message.Assistant,
): String = ""
