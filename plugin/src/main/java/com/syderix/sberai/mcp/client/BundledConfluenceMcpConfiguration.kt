/*
 * Token-based Confluence MCP configuration whose defaults are a random id, disabled state and
 * empty address. The @set:Transient setters mark token and cert so that IntelliJ's XML serializer
 * leaves them out of persisted state.
 */
package com.syderix.sberai.mcp.client

import com.intellij.util.xmlb.annotations.Transient
import java.util.UUID

data class BundledConfluenceMcpConfiguration(
    override var id: String = UUID.randomUUID().toString(),
    override var name: String = "Confluence",
    override var enabled: Boolean = false,
    override var address: String = "",
    @set:Transient
    override var token: String = "",
    @set:Transient
    override var cert: String = "",
    override var skipCertValidation : Boolean = false
) : TokenBasedMcpConfiguration
