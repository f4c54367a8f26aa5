/*
 * An event id plus an optional payload, handed to the telemetry sender.
 */
package com.syderix.sberai.widget.action.telemetry

import com.syderix.sberai.client.logging.model.event.TelemetryEventPayload

data class TelemetryData(
    val eventId: String,
    val eventPayload: TelemetryEventPayload? = null
)
