/*
 * Serializable arguments for an agent tool call, handled through kotlinx.serialization.
 */
package com.syderix.sberai.agent.koog

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When the subagent_type key is absent, agentType falls back to general-purpose.
 */
@Serializable
public data class AgentToolArgs(
    val description: String,
    val prompt: String,
    @SerialName("subagent_type")
    val agentType: String = "general-purpose",
)
