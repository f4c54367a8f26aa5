/*
 * Lists MCP server transport types, each with a localized label.
 */
package com.syderix.sberai.mcp.settings

import com.syderix.sberai.widget.TellaVanBundle

enum class Type {
    STDIO, SSE, HTTP;

    fun displayName(): String {
        // The when covers every constant and needs no else, so a new constant will not compile
        // until it gets a label.
        return when (this) {
            STDIO -> TellaVanBundle.message("giga.code.mcp.server.config.type.stdio")
            SSE -> TellaVanBundle.message("giga.code.mcp.server.config.type.sse")
            HTTP -> TellaVanBundle.message("giga.code.mcp.server.config.type.http")
        }
    }
}
