package com.syderix.sberai.mcp.client

/**
 * Результат tools/call в виде текста, пригодного как результат tool calling агента.
 */
public data class McpCallToolResult(
	val text: String,
	val isError: Boolean,
)
