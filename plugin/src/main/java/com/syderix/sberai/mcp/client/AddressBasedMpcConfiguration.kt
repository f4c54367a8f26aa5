/*
 * Shared shape of MCP configurations reached by address with request headers.
 */
package com.syderix.sberai.mcp.client

sealed interface AddressBasedMpcConfiguration: McpJsonConfiguration {
    var address: String
    var headers: Map<String, String>
}
