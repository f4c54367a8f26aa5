/*
 * Holds the arguments a model supplies to run a command: the command text, plus a timeout and a
 * description that are null when omitted.
 */
package com.syderix.sberai.agent.koog

import ai.koog.agents.core.tools.annotations.LLMDescription
import kotlinx.serialization.Serializable

/**
 * With no SerialName set, the property names are the JSON keys.
 */
@Serializable
data class ExecuteCommandToolArgs(
    @property:LLMDescription("The command to execute")
    val command: String,
    @property:LLMDescription("Optional timeout in milliseconds (max 600000)")
    val timeout: Long? = null,
    @property:LLMDescription("Clear, concise description of what this command does in 5-10 words")
    val description: String? = null
)
