/*
 * Builds lazy telemetry providers and fires them. The payload factory runs again on every call,
 * not once when the provider is created.
 */
@file:JvmName("TelemetryActionListenerKt")

package com.syderix.sberai.widget.action.telemetry

import com.syderix.sberai.client.logging.model.event.TelemetryEventPayload
import com.syderix.sberai.service.logging.send

fun telemetryDataProvider(
    eventId: String,
    payloadFactory: () -> TelemetryEventPayload? = { null }
): () -> TelemetryData {
    return {
        TelemetryData(
            eventId = eventId,
            eventPayload = payloadFactory()
        )
    }
}

fun (() -> TelemetryData?).fireEvent() {
    // If the provider returns null, nothing is sent.
    val data = invoke() ?: return
    send(data.eventId, data.eventPayload)
}
