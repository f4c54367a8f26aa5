// Stand-in for the IntelliJ Platform.
package com.intellij.credentialStore

class CredentialAttributes(val serviceName: String, val userName: String? = null)

fun generateServiceName(subsystem: String, key: String): String = "IntelliJ Platform $subsystem — $key"
