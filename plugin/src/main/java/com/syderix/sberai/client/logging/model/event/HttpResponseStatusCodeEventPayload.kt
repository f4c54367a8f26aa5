/*
 * Telemetry payload holding an HTTP status code, a duration and optional metadata.
 */
package com.syderix.sberai.client.logging.model.event

class HttpResponseStatusCodeEventPayload(
    val statusCode: Int,
    val duration: Long,
    val meta: Map<String, Any>? = null
) : TelemetryEventPayload
