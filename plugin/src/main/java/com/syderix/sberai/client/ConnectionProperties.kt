package com.syderix.sberai.client

/**
 * HTTP timeouts in milliseconds (zero or less keeps the library default) and an optional proxy.
 */
data class ConnectionProperties(
    val connectTimeoutMs: Long,
    val connectionRequestTimeoutMs: Long,
    val socketTimeoutMs: Long,
    val proxy: ProxyProperties? = null
)
