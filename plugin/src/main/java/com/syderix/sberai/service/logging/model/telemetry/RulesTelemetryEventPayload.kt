/*
 * Carries a rules entry's name, type, and old and new values, either of which may be null; Jackson
 * writes the keys in snake_case, e.g. old_value.
 */
package com.syderix.sberai.service.logging.model.telemetry

import com.fasterxml.jackson.databind.PropertyNamingStrategies
import com.fasterxml.jackson.databind.annotation.JsonNaming
import com.syderix.sberai.client.logging.model.event.TelemetryEventPayload

@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy::class)
class RulesTelemetryEventPayload(
    val name: String,
    val type: String,
    val oldValue: String?,
    val newValue: String?
) : TelemetryEventPayload
