package com.syderix.sberai.service.logging.model.telemetry

import com.fasterxml.jackson.databind.PropertyNamingStrategies
import com.fasterxml.jackson.databind.annotation.JsonNaming
import com.syderix.sberai.client.logging.model.event.TelemetryEventPayload

/**
 * A setting's value before and after a change. Keys are written in snake_case, e.g. old_value.
 */
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy::class)
class SettingTelemetryEventPayload(
    val oldValue: String?,
    val newValue: String?
) : TelemetryEventPayload
