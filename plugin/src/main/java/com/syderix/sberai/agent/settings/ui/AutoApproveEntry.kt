package com.syderix.sberai.agent.settings.ui

/**
 * A saved auto-approve rule. Mutable with defaults so the settings store can build and fill it.
 */
sealed class AutoApproveEntry {
    /** Paths matching the glob [pattern] are read without asking. */
    data class Read(var pattern: String = "") : AutoApproveEntry()

    /** Shell commands matching the glob [pattern] run without asking. */
    data class Execute(var pattern: String = "") : AutoApproveEntry()

    /** MCP [tool] of [server] runs without asking; either may be a glob. */
    data class Mcp(var server: String = "", var tool: String = "") : AutoApproveEntry()
}
