package com.syderix.sberai.service.logging

import com.syderix.sberai.client.logging.model.event.TelemetryEventPayload

/**
 * Sends a telemetry event of this plug-in through [LoggingService] to the client's telemetry logger.
 */
fun send(name: String, payload: TelemetryEventPayload? = null) {
    LoggingService.instance.log(name, payload)
}
