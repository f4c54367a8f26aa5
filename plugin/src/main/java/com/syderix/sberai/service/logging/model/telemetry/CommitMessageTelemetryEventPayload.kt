/*
 * Telemetry payload that records whether a commit message already existed and, optionally, which
 * version control system was in use.
 */
package com.syderix.sberai.service.logging.model.telemetry

import com.fasterxml.jackson.databind.PropertyNamingStrategies
import com.fasterxml.jackson.databind.annotation.JsonNaming
import com.syderix.sberai.client.logging.model.event.TelemetryEventPayload

/**
 * When a caller leaves out vcs, it is null. The keys are written as has_existing_message and vcs.
 */
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy::class)
internal class CommitMessageTelemetryEventPayload(
    val hasExistingMessage: Boolean,
    val vcs: String? = null,
) : TelemetryEventPayload
