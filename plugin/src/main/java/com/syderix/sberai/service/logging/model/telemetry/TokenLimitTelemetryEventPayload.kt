/*
 * Names the source of a token-limit event, with exhaustedMetrics null unless given; it serializes
 * under the snake_case key exhausted_metrics.
 */
package com.syderix.sberai.service.logging.model.telemetry

import com.fasterxml.jackson.databind.PropertyNamingStrategies
import com.fasterxml.jackson.databind.annotation.JsonNaming
import com.syderix.sberai.client.logging.model.event.TelemetryEventPayload

@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy::class)
class TokenLimitTelemetryEventPayload(
    val source: String,
    val exhaustedMetrics: String? = null,
) : TelemetryEventPayload
