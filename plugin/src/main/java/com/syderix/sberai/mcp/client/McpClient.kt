/*
 * Sets out the contract for a client of one MCP server, typed by its configuration. It covers
 * start, stop and reconfiguration within a coroutine scope, an observable state, and tool listing
 * and calls.
 */
package com.syderix.sberai.mcp.client

import com.syderix.sberai.client.agent.model.Tool
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.JsonObject

/**
 * Клиент MCP-сервера.
 */
public interface McpClient<T : McpConfiguration> {

	public val serverId: String

	public val serverName: String

	/**
	 * As a StateFlow, it gives observers the current state and each change.
	 */
	public val state: StateFlow<State>

	public val errorMessage: String?

	public fun listTools(): List<Tool>

	public fun hasTool(name: String): Boolean

	public suspend fun start(cs: CoroutineScope)

	public suspend fun stop()

	public suspend fun configurationChanged(cs: CoroutineScope, configuration: T)

	public suspend fun callTool(name: String, arguments: JsonObject): McpCallToolResult

	public enum class State {
		STARTED,
		STOPPED,
		FAILED,
	}
}
