/*
 * Adds the connection fields shared by token-authenticated MCP configurations: address, token,
 * certificate and validation toggle.
 */
package com.syderix.sberai.mcp.client

sealed interface TokenBasedMcpConfiguration : McpConfiguration {
    var address: String
    var token: String
    var cert: String
    var skipCertValidation: Boolean
}
