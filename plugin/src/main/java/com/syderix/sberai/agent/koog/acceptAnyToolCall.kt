/*
 * Predicate that accepts every tool call by always returning true.
 */
package com.syderix.sberai.agent.koog

import ai.koog.prompt.message.MessagePart

private suspend fun acceptAnyToolCall(call: MessagePart.Tool.Call): Boolean = true
