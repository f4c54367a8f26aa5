/*
 * Builds tool ids as the prefix, the server name, "__" and the tool name, then splits them back;
 * for example, "mcp__git__log" gives the server "git" and the tool "log".
 */
@file:JvmName("McpKt")

package com.syderix.sberai.agent

const val UNKNOWN_MCP_SERVER = "Unknown"
const val MCP_TOOL_PREFIX = "mcp__"

fun getMcpToolId(mcpServerName: String, toolName: String): String = MCP_TOOL_PREFIX + mcpServerName + "__" + toolName

fun getMcpServerName(toolId: String): String {
    if (!toolId.startsWith(MCP_TOOL_PREFIX)) return UNKNOWN_MCP_SERVER
    return toolId.removePrefix(MCP_TOOL_PREFIX).indexOf("__").takeIf { it != -1 }
        ?.let { toolId.removePrefix(MCP_TOOL_PREFIX).substring(0, it) } ?: UNKNOWN_MCP_SERVER
}
fun getMcpToolName(toolId: String): String {
    val mcpServerName = getMcpServerName(toolId)
    // If the server is Unknown and the id has no "Unknown__", substringAfter returns the whole id
    // unchanged.
    return toolId.substringAfter("${mcpServerName}__")
}

fun isMcpTool(toolId: String): Boolean = toolId.startsWith(MCP_TOOL_PREFIX)
