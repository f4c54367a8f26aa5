/*
 * Reports an invoked skill by name and whether it is built in; Jackson serializes the property
 * names in snake_case, so skillName becomes skill_name.
 */
package com.syderix.sberai.service.logging.model.telemetry

import com.fasterxml.jackson.databind.PropertyNamingStrategies
import com.fasterxml.jackson.databind.annotation.JsonNaming
import com.syderix.sberai.client.logging.model.event.TelemetryEventPayload

@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy::class)
class SkillInvokedEventPayload(
    val skillName: String,
    val isBuiltInSkill: Boolean,
) : TelemetryEventPayload
