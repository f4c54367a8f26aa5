/*
 * Telemetry payload describing an agent interaction; Jackson writes its properties in snake_case,
 * such as agent_id and correlation_id, and model may be null.
 */
package com.syderix.sberai.client.logging.model.event

import com.fasterxml.jackson.databind.PropertyNamingStrategies
import com.fasterxml.jackson.databind.annotation.JsonNaming

@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy::class)
data class AgentPayload(
    val agentId: String,
    val correlationId: String,
    val sessionId: String,
    val model: String?,
) : TelemetryEventPayload
