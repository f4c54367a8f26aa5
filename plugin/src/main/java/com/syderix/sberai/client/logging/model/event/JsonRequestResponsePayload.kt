/*
 * Context-carrying telemetry payload that holds a request and a response as Jackson JSON trees,
 * either of which may be null.
 */
package com.syderix.sberai.client.logging.model.event

import com.fasterxml.jackson.databind.JsonNode

class JsonRequestResponsePayload(
    val request: JsonNode?, val response: JsonNode?
) : TelemetryContextEventPayload
