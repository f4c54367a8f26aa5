/*
 * Holds a scope and a tool name as a telemetry payload, which Jackson writes as the JSON keys
 * scope and tool_name.
 */
package com.syderix.sberai.service.logging.model.telemetry

import com.fasterxml.jackson.databind.PropertyNamingStrategies
import com.fasterxml.jackson.databind.annotation.JsonNaming
import com.syderix.sberai.client.logging.model.event.TelemetryEventPayload

@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy::class)
class AutoApproveEventPayload(
    val scope: String,
    val toolName: String,
) : TelemetryEventPayload
