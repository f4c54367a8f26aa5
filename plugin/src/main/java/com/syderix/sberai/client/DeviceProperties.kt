package com.syderix.sberai.client

/** Device ids sent with auth requests and telemetry. */
data class DeviceProperties(
    val deviceId: String,
    val ndc: String
)
