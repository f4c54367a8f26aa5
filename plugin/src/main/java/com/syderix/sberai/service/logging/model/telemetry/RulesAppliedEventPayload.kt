/*
 * Payload with a list of applied rule file names and a mode string, written as rule_file_names and
 * mode. RulesTelemetry.fireRulesApplied builds it.
 */
package com.syderix.sberai.service.logging.model.telemetry

import com.fasterxml.jackson.databind.PropertyNamingStrategies
import com.fasterxml.jackson.databind.annotation.JsonNaming
import com.syderix.sberai.client.logging.model.event.TelemetryEventPayload

@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy::class)
internal class RulesAppliedEventPayload(val ruleFileNames: List<String>, val mode: String) : TelemetryEventPayload
