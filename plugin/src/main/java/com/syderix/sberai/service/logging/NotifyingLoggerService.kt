package com.syderix.sberai.service.logging

import com.syderix.sberai.client.logging.LoggerService
import com.syderix.sberai.client.logging.Notifier
import com.syderix.sberai.client.logging.model.event.TelemetryEvent
import com.syderix.sberai.util.ObjectMapperUtils

/**
 * Passes each event on and reports it, with its payload as JSON, through the notifier.
 */
class NotifyingLoggerService(
    private val original: LoggerService,
    private val notifier: Notifier
) : LoggerService {

    override fun logAsync(event: TelemetryEvent) {
        original.logAsync(event)
        notifier.info("$event: " + ObjectMapperUtils.getInstance().writeValueAsString(event.payload))
    }
}
