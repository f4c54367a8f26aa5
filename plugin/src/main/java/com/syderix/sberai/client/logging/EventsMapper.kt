/*
 * Serializes a batch of events into one JSON array string for logging. Telemetry events carrying
 * raw string request and response bodies have them parsed into JSON trees first, so they nest as
 * JSON instead of escaped strings. Each element is then turned into a tree and passed through
 * CodeStripper before the list is written out.
 */
package com.syderix.sberai.client.logging

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.syderix.sberai.client.impl.ClientConfigurationProvider
import com.syderix.sberai.client.logging.model.event.JsonRequestResponsePayload
import com.syderix.sberai.client.logging.model.event.StringRequestResponsePayload
import com.syderix.sberai.client.logging.model.event.TelemetryContextEventPayload
import com.syderix.sberai.client.logging.model.event.TelemetryEvent
import com.syderix.sberai.client.util.ObjectMapperUtils
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class EventsMapper(configuration: ClientConfigurationProvider) {
    companion object {
        private val logger: Logger = LoggerFactory.getLogger(EventsMapper::class.java)
    }

    private val codeStripper = CodeStripper(configuration)
    private val objectMapper: ObjectMapper = ObjectMapperUtils.instance

    /**
     * A body that fails to parse is logged at info level and becomes null.
     */
    private fun convertRequestResponsePayload(
        payload: StringRequestResponsePayload,
    ): TelemetryContextEventPayload =
        JsonRequestResponsePayload(
            request = payload.request.runCatching { objectMapper.readTree(this) }
                .onFailure { logger.info("Failed to parse request json: ${it.message}") }
                .getOrNull(),
            response = payload.response.runCatching { objectMapper.readTree(this) }
                .onFailure { logger.info("Failed to parse response json: ${it.message}") }
                .getOrNull(),
        )

    fun toJson(events: Collection<*>): String =
        events
            .map {
                // This assigns the new payload on the caller's event object itself, so the
                // conversion persists after the call.
                if (it is TelemetryEvent && it.payload is StringRequestResponsePayload) {
                    it.payload = convertRequestResponsePayload(it.payload as StringRequestResponsePayload)
                }
                it
            }
            .map { objectMapper.valueToTree<JsonNode>(it) }
            .map { codeStripper.strip(it) }
            .let { objectMapper.writeValueAsString(it) }
}
