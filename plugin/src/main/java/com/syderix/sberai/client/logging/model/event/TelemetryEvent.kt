/*
 * Pairs a telemetry payload with metadata (event name, trace id, service) and optional client
 * settings. The companion factories build the metadata, so callers pass only names and a payload.
 * The payload and settings are var, so they can be attached or replaced after the event is
 * created.
 */
package com.syderix.sberai.client.logging.model.event

import com.fasterxml.jackson.databind.PropertyNamingStrategies
import com.fasterxml.jackson.databind.annotation.JsonNaming
import java.util.UUID

/**
 * Объект телеметрии, состоит из полезной нагрузку + метаинформацию по событию. Обычно
 * сериализуется в SnakeCase.
 */
@JsonNaming(value = PropertyNamingStrategies.SnakeCaseStrategy::class)
class TelemetryEvent(
    val metadata: TelemetryEventMetadata,
    var payload: TelemetryEventPayload?,
    var clientSettings: ClientSettings? = null
) {

    companion object {
        fun createRequestResponseEvent(
            service: String,
            eventName: String,
            request: String,
            response: String
        ): TelemetryEvent {
            // Wraps the two raw strings in a StringRequestResponsePayload, and the event gets a
            // fresh random trace id.
            return createEvent(service, eventName, StringRequestResponsePayload(request, response))
        }

        /**
         * A call that omits traceId gets a new random UUID, so two events share a trace only when
         * the caller passes the same id.
         */
        fun createEvent(
            service: String,
            eventName: String,
            payload: TelemetryEventPayload?,
            traceId: String = UUID.randomUUID().toString()
        ): TelemetryEvent {
            val metadata = TelemetryEventMetadata(
                eventName = eventName,
                traceId = traceId,
                service = service
            )
            return TelemetryEvent(metadata, payload)
        }
    }

    /**
     * Shows only the event name, so logging an event never prints its payload or settings.
     */
    override fun toString(): String {
        return "TelemetryEvent '${metadata.eventName}'"
    }

}
