/*
 * Groups a model, system prompt text and tool registry into one value.
 */
package com.syderix.sberai.agent.koog

import ai.koog.agents.core.tools.ToolRegistry
import com.syderix.sberai.agent.Model

internal data class AgentParameters(
    val model: Model,
    val systemPrompt: String,
    val toolRegistry: ToolRegistry,
)
