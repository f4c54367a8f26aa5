/*
 * A recursive schema node that nests through items and properties; every optional field defaults
 * to null.
 */
package com.syderix.sberai.client.agent.model

data class ToolProperty(
    val type: ParameterType,
    val description: String? = null,
    val enum: List<String>? = null,
    val items: ToolProperty? = null,
    val properties: Map<String, ToolProperty>? = null,
    val required: List<String>? = null,
)
