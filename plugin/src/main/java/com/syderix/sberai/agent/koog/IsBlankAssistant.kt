/*
 * Reports whether an assistant message is a blank response, via isBlankResponse.
 */
package com.syderix.sberai.agent.koog

import ai.koog.agents.core.agent.context.AIAgentGraphContextBase
import ai.koog.prompt.message.Message

internal fun AIAgentGraphContextBase.isBlankAssistant(assistant: Message.Assistant): Boolean =
    assistant.isBlankResponse()
