/*
 * Maps any assistant message to an empty string, ignoring the context and the message.
 */
package com.syderix.sberai.agent.koog

import ai.koog.agents.core.agent.context.AIAgentGraphContextBase
import ai.koog.prompt.message.Message

private suspend fun assistantToEmptyText(
    context: AIAgentGraphContextBase,
    message: Message.Assistant,
): String = ""
