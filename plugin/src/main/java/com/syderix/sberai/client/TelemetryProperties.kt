/*
 * Telemetry settings: a target URL and a batch size that defaults to 30.
 */
package com.syderix.sberai.client

data class TelemetryProperties(
    val url: String,
    val batchSize: Int = 30
)
