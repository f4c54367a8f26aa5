/*
 * Immutable record of a call to a tool on a named MCP server. The Jackson deserializer on
 * arguments turns the JSON into a kotlinx JsonObject. State changes only through copies made by
 * withStatus and withError.
 */
package com.syderix.sberai.agent

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import com.syderix.sberai.agent.services.ToolCallException
import com.syderix.sberai.agent.utils.JacksonToKotlinxJsonObjectDeserializer
import kotlinx.serialization.json.JsonObject

/**
 * Tool call addressed to a tool of an MCP server.
 */
data class McpToolCall(
    override val id: String,
    val serverName: String,
    override val toolName: String,
    @JsonDeserialize(using = JacksonToKotlinxJsonObjectDeserializer::class)
    val arguments: JsonObject,
    val isBuiltIn: Boolean = false,
    override val status: ToolCallStatus = ToolCallStatus.PREPARING,
    override val result: String? = null,
    override val errorMessage: String? = null,
    override val errorDisplayMessage: String? = null
) : ToolCall() {
    /**
     * Returns a copy with only the status replaced; arguments, result and error fields carry over
     * unchanged.
     */
    override fun withStatus(status: ToolCallStatus): McpToolCall =
        copy(status = status)

    override fun withError(error: ToolCallException): ToolCall =
        copy(errorMessage = error.message, errorDisplayMessage = error.displayMessage)

    /**
     * Left out of Jackson serialization; the display name is just toolName, fixed at construction.
     */
    @get:JsonIgnore
    override val toolDisplayName: String = toolName
}
