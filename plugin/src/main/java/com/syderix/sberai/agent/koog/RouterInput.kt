/*
 * Carries a target node name with a payload that may be any JSON value.
 */
package com.syderix.sberai.agent.koog

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
internal data class RouterInput(
    val targetNode: String,
    val payload: JsonElement
)
