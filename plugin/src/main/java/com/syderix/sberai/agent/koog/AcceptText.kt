package com.syderix.sberai.agent.koog

import ai.koog.prompt.message.MessagePart

/**
 * Accepts every text part.
 */
internal fun acceptText(message: MessagePart.Text): Boolean = true
