package com.syderix.sberai.agent

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * Marks the tool call that the currently executing code is running under.
 */
class ExecutingToolCall(val toolCallId: String) : AbstractCoroutineContextElement(ExecutingToolCall) {
    /**
     * Lets code read coroutineContext[ExecutingToolCall]; null there means no tool call is marked.
     */
    companion object Key : CoroutineContext.Key<ExecutingToolCall>
}
