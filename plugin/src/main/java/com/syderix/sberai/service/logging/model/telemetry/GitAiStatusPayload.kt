/*
 * Data class payload that reports four status flags and an optional error message. The error
 * defaults to null. Being a data class, it gets value equality and copy.
 */
package com.syderix.sberai.service.logging.model.telemetry

import com.fasterxml.jackson.databind.PropertyNamingStrategies
import com.fasterxml.jackson.databind.annotation.JsonNaming
import com.syderix.sberai.client.logging.model.event.TelemetryEventPayload

@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy::class)
internal data class GitAiStatusPayload(
    val installed: Boolean,
    val daemonRunning: Boolean,
    val configured: Boolean,
    val authorized: Boolean,
    val error: String? = null
) : TelemetryEventPayload
