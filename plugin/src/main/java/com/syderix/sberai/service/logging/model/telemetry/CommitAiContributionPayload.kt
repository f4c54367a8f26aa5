/*
 * Carries the line counts one commit added and removed as a telemetry payload. Each direction has
 * a total and separate counts per source: inline, partial inline, agent, ask and inline chat. It
 * also carries the commit hash and an integer analyzer version. Jackson serializes it.
 */
package com.syderix.sberai.service.logging.model.telemetry

import com.fasterxml.jackson.databind.PropertyNamingStrategies
import com.fasterxml.jackson.databind.annotation.JsonNaming
import com.syderix.sberai.client.logging.model.event.TelemetryEventPayload

/**
 * Snake case naming sets the wire key of each property, so totalAddedLines is written as
 * total_added_lines and analyzerVersion as analyzer_version.
 */
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy::class)
internal class CommitAiContributionPayload(
    val commitHash: String,
    val totalAddedLines: Int,
    val inlineAddedLines: Int,
    val inlinePartialAddedLines: Int,
    val agentAddedLines: Int,
    val askAddedLines: Int,
    val inlineChatAddedLines: Int,
    val totalRemovedLines: Int,
    val inlineRemovedLines: Int,
    val inlinePartialRemovedLines: Int,
    val agentRemovedLines: Int,
    val askRemovedLines: Int,
    val inlineChatRemovedLines: Int,
    val analyzerVersion: Int,
) : TelemetryEventPayload
