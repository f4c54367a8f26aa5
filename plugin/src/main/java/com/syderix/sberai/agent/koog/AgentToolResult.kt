/*
 * Serializable outcome of an agent tool call, which defaults to successful with no error message.
 */
package com.syderix.sberai.agent.koog

import kotlinx.serialization.Serializable

@Serializable
internal data class AgentToolResult(val result: String, val successful: Boolean = true, val errorMessage: String? = null)
