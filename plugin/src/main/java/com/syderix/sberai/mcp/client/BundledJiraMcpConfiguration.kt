/*
 * Token-based settings for a Jira MCP server, disabled by default with a random id; token and cert
 * are excluded from the IDE's XML serialization.
 */
package com.syderix.sberai.mcp.client

import com.intellij.util.xmlb.annotations.Transient
import java.util.UUID

data class BundledJiraMcpConfiguration(
    override var id: String = UUID.randomUUID().toString(),
    override var name: String = "Jira",
    override var enabled: Boolean = false,
    override var address: String = "",
    @set:Transient
    override var token: String = "",
    @set:Transient
    override var cert: String = "",
    override var skipCertValidation: Boolean = false
) : TokenBasedMcpConfiguration
