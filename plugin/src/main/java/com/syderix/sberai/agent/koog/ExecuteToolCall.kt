/*
 * Runs one tool call through the graph context's environment and returns the environment's result
 * as is.
 */
package com.syderix.sberai.agent.koog

import ai.koog.agents.core.agent.context.AIAgentGraphContextBase
import ai.koog.agents.core.environment.ReceivedToolResult
import ai.koog.prompt.message.MessagePart

internal suspend fun AIAgentGraphContextBase.executeToolCall(toolCall: MessagePart.Tool.Call): ReceivedToolResult =
    environment.executeTool(toolCall)
