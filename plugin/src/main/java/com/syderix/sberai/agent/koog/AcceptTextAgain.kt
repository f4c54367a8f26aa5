package com.syderix.sberai.agent.koog

import ai.koog.prompt.message.MessagePart

/**
 * Accepts every text part after tool execution.
 */
internal fun acceptTextAgain(message: MessagePart.Text): Boolean = true
