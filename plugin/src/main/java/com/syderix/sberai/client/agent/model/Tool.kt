/*
 * A tool definition: name, description and parameter schema, with type defaulting to FUNCTION.
 */
package com.syderix.sberai.client.agent.model

data class Tool(
    val type: ToolType = ToolType.FUNCTION,
    val name: String,
    val description: String,
    val parameters: ToolParameters,
)
