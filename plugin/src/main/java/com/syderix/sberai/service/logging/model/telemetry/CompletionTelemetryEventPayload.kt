/*
 * Telemetry payload with a character count and a line count, written under the keys chars and
 * lines. The acceptance events in CompletionTelemetry use it.
 */
package com.syderix.sberai.service.logging.model.telemetry

import com.fasterxml.jackson.databind.PropertyNamingStrategies
import com.fasterxml.jackson.databind.annotation.JsonNaming
import com.syderix.sberai.client.logging.model.event.TelemetryEventPayload

@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy::class)
internal class CompletionTelemetryEventPayload(val chars: Int, val lines: Int) : TelemetryEventPayload
