/*
 * Requires only the tool name; the skill and MCP server fields default to null, and the keys
 * serialize in snake_case, e.g. mcp_server_name.
 */
package com.syderix.sberai.service.logging.model.telemetry

import com.fasterxml.jackson.databind.PropertyNamingStrategies
import com.fasterxml.jackson.databind.annotation.JsonNaming
import com.syderix.sberai.client.logging.model.event.TelemetryEventPayload

@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy::class)
class ToolCallEventPayload(
    val toolName: String,
    val skillName: String? = null,
    val isBuiltInSkill: Boolean? = null,
    val mcpServerName: String? = null,
    val isBuiltInMcp: Boolean? = null,
) : TelemetryEventPayload
