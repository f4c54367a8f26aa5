/*
 * Holds the settings for a Sbertrack MCP connection, defaulting to the name "Sbertrack", a random
 * UUID id, an empty address and disabled.
 */
package com.syderix.sberai.mcp.client

import com.intellij.util.xmlb.annotations.Transient
import java.util.UUID

/**
 * The password and cert setters carry the XML serializer's Transient annotation, so those two
 * values are not serialized with the rest.
 */
data class SbertrackMcpConfiguration(
    override var id: String = UUID.randomUUID().toString(),
    override var name: String = "Sbertrack",
    override var enabled: Boolean = false,
    override var address: String = "",
    override var userName: String = "",
    @set:Transient override var password: String = "",
    @set:Transient override var cert: String = "",
    override var skipCertValidation: Boolean = false
) : CredentialsBasedMcpConfiguration
