package com.syderix.sberai.service.logging.model.telemetry

import com.fasterxml.jackson.databind.PropertyNamingStrategies
import com.fasterxml.jackson.databind.annotation.JsonNaming
import com.syderix.sberai.client.logging.model.event.TelemetryEventPayload

/**
 * The skill's name and lowercased type. Keys are written in snake_case.
 */
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy::class)
class SkillsTelemetryEventPayload(
    val name: String,
    val type: String
) : TelemetryEventPayload
