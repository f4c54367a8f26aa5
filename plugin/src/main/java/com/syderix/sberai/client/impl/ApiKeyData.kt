package com.syderix.sberai.client.impl

/** Contents of an SDK API key: Base64 of this JSON. */
internal data class ApiKeyData(
    val serviceName: String,
    val configUrl: String,
    val authUrl: String,
    val clientId: String? = null,
    val login: String? = null,
    val deviceCode: String? = null,
    val ndc: String? = null,
)
