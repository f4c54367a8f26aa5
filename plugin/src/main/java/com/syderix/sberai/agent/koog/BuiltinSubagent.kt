package com.syderix.sberai.agent.koog

import ai.koog.agents.core.tools.ToolRegistry
import com.syderix.sberai.agent.ModelSelector
import com.syderix.sberai.agent.Subagent
import io.modelcontextprotocol.kotlin.sdk.client.Client

/**
 * Internal subagent descriptor used by [BuiltinSubagents].
 *
 * Contrary to user-authored [Subagent] config entries, built-ins build their tool
 * registry with a [suspend] function from the parent registry and MCP clients.
 * [name], [description], [prompt] reuse the [Subagent] contract so a built-in can be
 * presented uniformly alongside user-defined subagents.
 */
class BuiltinSubagent(
    override val name: String,
    override val description: String,
    override val prompt: String,
    val modelSelector: ModelSelector,
    private val toolset: suspend (ToolRegistry, List<Client>) -> ToolRegistry,
) : Subagent {
    // Built-ins choose their model through [modelSelector] and their tools through
    // [toolset]; these fields only satisfy the [Subagent] contract.
    override val modelId: String = ""
    /**
     * These stay empty for built-ins.
     */
    override val tools: List<String> = emptyList()
    override val disallowedTools: List<String> = emptyList()

    /**
     * Runs the toolset on every call; nothing is cached here, so each call may query the MCP
     * clients again.
     */
    suspend fun toolRegistry(toolRegistry: ToolRegistry, mcpClients: List<Client>): ToolRegistry =
        toolset(toolRegistry, mcpClients)
}
