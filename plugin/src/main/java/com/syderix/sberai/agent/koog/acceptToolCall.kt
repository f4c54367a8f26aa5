/*
 * Tool-call predicate that returns true for any call it receives.
 */
package com.syderix.sberai.agent.koog

import ai.koog.prompt.message.MessagePart

private suspend fun acceptToolCall(call: MessagePart.Tool.Call): Boolean = true
