/*
 * Telemetry payload that names the built-in prompt involved, if any. builtinPromptId defaults to
 * null and is written as builtin_prompt_id.
 */
package com.syderix.sberai.service.logging.model.telemetry

import com.fasterxml.jackson.databind.PropertyNamingStrategies
import com.fasterxml.jackson.databind.annotation.JsonNaming
import com.syderix.sberai.client.logging.model.event.TelemetryEventPayload

@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy::class)
internal class PromptLibraryTelemetryEventPayload(val builtinPromptId: String? = null) : TelemetryEventPayload
