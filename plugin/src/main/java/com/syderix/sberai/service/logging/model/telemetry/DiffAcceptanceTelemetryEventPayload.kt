/*
 * Telemetry payload with four counts: characters added and removed, and lines added and removed.
 * The keys use snake case, such as added_chars and removed_lines.
 */
package com.syderix.sberai.service.logging.model.telemetry

import com.fasterxml.jackson.databind.PropertyNamingStrategies
import com.fasterxml.jackson.databind.annotation.JsonNaming
import com.syderix.sberai.client.logging.model.event.TelemetryEventPayload

@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy::class)
internal class DiffAcceptanceTelemetryEventPayload(
    val addedChars: Int,
    val removedChars: Int,
    val addedLines: Int,
    val removedLines: Int,
) : TelemetryEventPayload
