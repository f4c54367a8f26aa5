package com.syderix.sberai.client.logging.model.event

/**
 * Raw request and response texts; turned into JSON nodes when the event is sent.
 */
class StringRequestResponsePayload(
    val request: String, val response: String
) : TelemetryContextEventPayload
