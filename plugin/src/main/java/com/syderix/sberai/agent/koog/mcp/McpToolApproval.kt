package com.syderix.sberai.agent.koog.mcp

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * The approval an [McpTool] waits for before calling its server, when the agent runs with one (the chat's approval
 * card); it throws when the call is refused. Without it the call runs at once.
 */
class McpToolApproval(val await: suspend () -> Unit) : AbstractCoroutineContextElement(McpToolApproval) {
    companion object Key : CoroutineContext.Key<McpToolApproval>
}
