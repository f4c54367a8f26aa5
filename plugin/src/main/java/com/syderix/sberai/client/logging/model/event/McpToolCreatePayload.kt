/*
 * Telemetry payload naming a created MCP tool and its server, written by Jackson as tool_name and
 * server_name.
 */
package com.syderix.sberai.client.logging.model.event

import com.fasterxml.jackson.databind.PropertyNamingStrategies
import com.fasterxml.jackson.databind.annotation.JsonNaming

@JsonNaming(value = PropertyNamingStrategies.SnakeCaseStrategy::class)
data class McpToolCreatePayload(val toolName: String, val serverName: String) : TelemetryEventPayload
