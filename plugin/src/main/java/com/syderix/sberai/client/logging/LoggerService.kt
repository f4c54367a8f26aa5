/*
 * Single entry point through which telemetry events are handed off for logging.
 */
package com.syderix.sberai.client.logging

import com.syderix.sberai.client.logging.model.event.TelemetryEvent

interface LoggerService {
    fun logAsync(event: TelemetryEvent)
}
