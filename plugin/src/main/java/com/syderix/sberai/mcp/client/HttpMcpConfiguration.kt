/*
 * Streamable-HTTP MCP server settings with custom request headers; disabled by default and given a
 * random id.
 */
package com.syderix.sberai.mcp.client

import java.util.UUID

data class HttpMcpConfiguration(
    override var id: String = UUID.randomUUID().toString(),
    override var name: String = "",
    override var enabled: Boolean = false,
    override var address: String = "",
    override var headers: Map<String, String> = emptyMap()
) : AddressBasedMpcConfiguration
