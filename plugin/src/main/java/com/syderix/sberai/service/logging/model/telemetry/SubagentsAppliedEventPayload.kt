/*
 * Lists the file names of applied subagents; Jackson writes the property under the snake_case key
 * file_names.
 */
package com.syderix.sberai.service.logging.model.telemetry

import com.fasterxml.jackson.databind.PropertyNamingStrategies
import com.fasterxml.jackson.databind.annotation.JsonNaming
import com.syderix.sberai.client.logging.model.event.TelemetryEventPayload

@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy::class)
class SubagentsAppliedEventPayload(
    val fileNames: List<String>
) : TelemetryEventPayload
