package com.syderix.sberai.agent.koog

import ai.koog.agents.core.environment.AIAgentEnvironment
import ai.koog.agents.core.environment.ReceivedToolResult
import ai.koog.prompt.message.MessagePart

// Executes a single tool call through the agent environment.
inline suspend fun executeToolByIdCall(environment: AIAgentEnvironment, toolCall: MessagePart.Tool.Call): ReceivedToolResult =
    environment.executeTool(toolCall)
