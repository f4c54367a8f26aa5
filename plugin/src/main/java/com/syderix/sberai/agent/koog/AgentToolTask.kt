/*
 * Serializable tool input that carries an optional task text and an optional model identifier.
 */
package com.syderix.sberai.agent.koog

import kotlinx.serialization.Serializable

@Serializable
internal data class AgentToolTask(
    val task: String? = null,
    val model: String? = null,
)
