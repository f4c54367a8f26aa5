/*
 * Holds one tool call's ids, tool name, JSON arguments and rejection flag.
 */
package com.syderix.sberai.agent

import ai.koog.serialization.JSONObject

data class ToolCallData(
    val eventId: String,
    val runId: String,
    val toolCallId: String?,
    val toolName: String,
    val toolArgs: JSONObject,
    val agentId: String,
    val rejected: Boolean = false,
)
