/*
 * Proxy settings with host and port, optional credentials, and a list of exception patterns.
 */
package com.syderix.sberai.client

data class ProxyProperties(
    val host: String,
    val port: Int,
    val login: String? = null,
    val password: String? = null,
    val exceptions: List<Regex> = emptyList()
) {
    /**
     * True if either login or password has non-blank text; when both are null or blank, no
     * credentials are used.
     */
    fun hasAuth(): Boolean =
        !(login.isNullOrBlank() && password.isNullOrBlank())
}
