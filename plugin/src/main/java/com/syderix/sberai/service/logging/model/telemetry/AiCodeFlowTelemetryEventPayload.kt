/*
 * Carries character counts for the ai, manual, ide and pasted sources plus a total, and an
 * optional repository name, as a snake-case telemetry payload.
 */
package com.syderix.sberai.service.logging.model.telemetry

import com.fasterxml.jackson.databind.PropertyNamingStrategies
import com.fasterxml.jackson.databind.annotation.JsonNaming
import com.syderix.sberai.client.logging.model.event.TelemetryEventPayload

@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy::class)
class AiCodeFlowTelemetryEventPayload(
    val aiChars: Int,
    val manualChars: Int,
    val ideChars: Int,
    val pastedChars: Int,
    val totalChars: Int,
    val repoName: String? = null,
) : TelemetryEventPayload
