/*
 * Telemetry payload keyed by a message id; ChatTelemetry sets chars and lines for copy, save and
 * insert events and leaves them null otherwise.
 */
package com.syderix.sberai.service.logging.model.telemetry

import com.fasterxml.jackson.databind.PropertyNamingStrategies
import com.fasterxml.jackson.databind.annotation.JsonNaming
import com.syderix.sberai.client.logging.model.event.TelemetryEventPayload

@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy::class)
class ChatGigaMessageIdEventPayload(
    val gigaMessageId: String,
    val chars: Int? = null,
    val lines: Int? = null,
) : TelemetryEventPayload
