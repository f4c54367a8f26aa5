/*
 * A top-level parameter schema made of named properties and required names, with type defaulting
 * to OBJECT.
 */
package com.syderix.sberai.client.agent.model

data class ToolParameters(
    val type: ParameterType = ParameterType.OBJECT,
    val properties: Map<String, ToolProperty>,
    val required: List<String>,
)
