/*
 * Holds subagent telemetry: a name, a lowercased type, and optional old and new values. Jackson
 * writes the keys in snake_case, e.g. new_value.
 */
package com.syderix.sberai.service.logging.model.telemetry

import com.fasterxml.jackson.databind.PropertyNamingStrategies
import com.fasterxml.jackson.databind.annotation.JsonNaming
import com.syderix.sberai.client.logging.model.event.TelemetryEventPayload

@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy::class)
class SubagentsTelemetryEventPayload(
    val name: String,
    val type: String,
    val oldValue: String?,
    val newValue: String?
) : TelemetryEventPayload
