/*
 * Contract for MCP server settings that authenticate with a user name and password.
 */
package com.syderix.sberai.mcp.client

sealed interface CredentialsBasedMcpConfiguration : McpConfiguration {
    var address: String
    var userName: String
    var password: String
    var cert: String
    var skipCertValidation: Boolean
}
