/*
 * Saves and reads secrets for MCP configurations through the IDE's PasswordSafe. The storage key
 * combines the given name with the configuration's address, and uses its id as the user name. A
 * value loads back only with the same name, address and id; changing address or id orphans it.
 */
package com.syderix.sberai.mcp.client

import com.intellij.credentialStore.CredentialAttributes
import com.intellij.credentialStore.generateServiceName
import com.intellij.ide.passwordSafe.PasswordSafe

/**
 * Sealed, so implementations stay in this module and package and `when` over them can be
 * exhaustive.
 */
sealed interface McpConfiguration {
    var id: String
    var name: String
    var enabled: Boolean
}

fun TokenBasedMcpConfiguration.savePassword(name: String, value: String) {
    PasswordSafe.instance.setPassword(CredentialAttributes(generateServiceName(name, address), id), value)
}

/**
 * Returns null when nothing is stored under that key.
 */
fun TokenBasedMcpConfiguration.loadPassword(name: String): String? {
    return PasswordSafe.instance.getPassword(CredentialAttributes(generateServiceName(name, address), id))
}

fun CredentialsBasedMcpConfiguration.savePassword(name: String, value: String) {
    PasswordSafe.instance.setPassword(CredentialAttributes(generateServiceName(name, address), id), value)
}

fun CredentialsBasedMcpConfiguration.loadPassword(name: String): String? {
    return PasswordSafe.instance.getPassword(CredentialAttributes(generateServiceName(name, address), id))
}
