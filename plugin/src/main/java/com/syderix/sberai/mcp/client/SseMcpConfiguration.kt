/*
 * Holds the settings for an SSE MCP connection: an address plus a map of headers.
 */
package com.syderix.sberai.mcp.client

import java.util.UUID

/**
 * New instances get a random UUID id and start disabled.
 */
data class SseMcpConfiguration(
    override var id: String = UUID.randomUUID().toString(),
    override var name: String = "",
    override var enabled: Boolean = false,
    override var address: String = "",
    override var headers: Map<String, String> = emptyMap()
) : AddressBasedMpcConfiguration
