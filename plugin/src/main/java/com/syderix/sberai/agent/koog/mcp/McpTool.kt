/*
 * Wraps one tool from an MCP server as a Koog tool that takes a JSON object and returns a nullable
 * CallToolResult. The companion's create builds the descriptor from the SDK tool, renames it to an
 * id built from the server name and tool name, and records transport metadata. At run time,
 * decodeArgs checks the model's arguments against the server schema. execute then waits on an
 * optional approval from the coroutine context and forwards the call through the shared client.
 * The remaining overrides convert results with kotlinx Json, and encodeResultToString produces the
 * text handed back to the model.
 */
package com.syderix.sberai.agent.koog.mcp

import ai.koog.agents.core.tools.Tool
import ai.koog.agents.core.tools.ToolDescriptor
import ai.koog.agents.mcp.DefaultMcpToolDescriptorParser
import ai.koog.agents.mcp.metadata.McpTransportType
import ai.koog.serialization.JSONElement
import ai.koog.serialization.JSONObject
import ai.koog.serialization.JSONSerializer
import ai.koog.serialization.typeToken
import ai.koog.serialization.kotlinx.toKotlinxJsonObject
import ai.koog.serialization.kotlinx.toKotlinxJsonElement
import ai.koog.serialization.kotlinx.toKoogJSONElement

import com.syderix.sberai.agent.getMcpToolName
import com.syderix.sberai.agent.koog.tools.toToolParameters
import com.syderix.sberai.agent.koog.tools.validateToolArguments
import com.syderix.sberai.agent.getMcpToolId

import io.modelcontextprotocol.kotlin.sdk.client.Client
import io.modelcontextprotocol.kotlin.sdk.client.SseClientTransport
import io.modelcontextprotocol.kotlin.sdk.client.StdioClientTransport
import io.modelcontextprotocol.kotlin.sdk.client.StreamableHttpClientTransport
import io.modelcontextprotocol.kotlin.sdk.types.CallToolResult
import io.modelcontextprotocol.kotlin.sdk.types.TextContent

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/**
 * MCP tool that calls the server through the MCP SDK [Client] and (de)serializes the
 * [CallToolResult] with kotlinx serialization.
 */
public class McpTool private constructor(
    private val mcpClient: Client,
    descriptor: ToolDescriptor,
    metadata: Map<String, String>,
) : Tool<JSONObject, CallToolResult?>(
    typeToken<JSONObject>(),
    typeToken<CallToolResult?>(),
    descriptor,
    metadata,
) {
    private val json = Json
    /**
     * Nullable so a missing result encodes to JSON null and decodes back to null.
     */
    private val resultSerializer = CallToolResult.serializer().nullable

    /** The server's input schema, against which the model's arguments are checked before the call. */
    private val parameters by lazy { descriptor.toToolParameters() }

    /**
     * The schema check runs first, and the object is then passed unchanged to the base class's
     * decoding.
     */
    override fun decodeArgs(rawArgs: JSONObject, serializer: JSONSerializer): JSONObject {
        validateToolArguments(descriptor.name, rawArgs, parameters)
        return super.decodeArgs(rawArgs, serializer)
    }

    override suspend fun execute(args: JSONObject): CallToolResult? {
        // When the coroutine context carries an McpToolApproval element with an await function,
        // that function is invoked before the server is contacted; without the element the call
        // goes straight through.
        currentCoroutineContext()[McpToolApproval]?.await?.invoke()
        // descriptor.name holds the id built in create, so getMcpToolName maps it back before it
        // reaches the server.
        return mcpClient.callTool(
            name = getMcpToolName(descriptor.name),
            arguments = args.toKotlinxJsonObject(),
        )
    }

    override fun decodeResult(rawResult: JSONElement, serializer: JSONSerializer): CallToolResult? {
        return this.json.decodeFromJsonElement(resultSerializer, rawResult.toKotlinxJsonElement())
    }

    override fun encodeResult(result: CallToolResult?, serializer: JSONSerializer): JSONElement {
        return this.json.encodeToJsonElement(resultSerializer, result).toKoogJSONElement()
    }

    override fun encodeResultToString(result: CallToolResult?, serializer: JSONSerializer): String {
        // For an error result, only the text parts are kept and joined with newlines, e.g. parts
        // "a" and "b" give "Error: a\nb".
        if (result?.isError == true) {
            val errorText = result.content
                .filterIsInstance<TextContent>()
                .joinToString("\n") { it.text }

            // When no text part exists or all are blank, the whole serialized result follows
            // "Error: ".
            return if (errorText.isNotBlank()) {
                "Error: $errorText"
            } else {
                "Error: ${serializer.encodeJSONElementToString(
                    this.json.encodeToJsonElement(resultSerializer, result).toKoogJSONElement()
                )}"
            }
        }

        // The `type` and `_meta` fields are left out of the text handed back to the model.
        return serializer.encodeJSONElementToString(
            (result?.let {
                // A null result is not filtered and becomes the JSON null text.
                JsonObject(
                    this.json.encodeToJsonElement(resultSerializer, it)
                        .jsonObject
                        .filterKeys { key -> key !in listOf("type", "_meta") }
                )
            } ?: JsonNull).toKoogJSONElement()
        )
    }

    public companion object {
        public fun create(mcpClient: Client, sdkTool: io.modelcontextprotocol.kotlin.sdk.types.Tool): McpTool {
            // Servers without version info all get the "Unknown" prefix in their tool ids.
            val mcpServerName = mcpClient.serverVersion?.name ?: "Unknown"
            val mcpToolId = getMcpToolId(mcpServerName, sdkTool.name)
            // The parsed descriptor is renamed so that its name is the composite id.
            val toolDescriptor = DefaultMcpToolDescriptorParser.parse(sdkTool)
                .copy(name = mcpToolId)

            // SSE and streamable HTTP count as Tcp and stdio counts as Stdio; any other transport
            // makes create throw through error().
            val transportType = when (mcpClient.transport) {
                is SseClientTransport, is StreamableHttpClientTransport -> McpTransportType.Tcp
                is StdioClientTransport -> McpTransportType.Stdio
                else -> error("Unexpected client transport: ${mcpClient.transport}")
            }

            // The session id, server url and port entries are always empty strings here.
            val toolMetaData = mapOf(
                "koog.mcp.tool.id" to mcpToolId,
                "koog.mcp.protocol.version" to "2025-11-25",
                "koog.mcp.transport.type" to transportType.value,
                "koog.mcp.session.id" to "",
                "koog.mcp.server.url" to "",
                "koog.mcp.server.port" to ""
            )

            return McpTool(mcpClient, toolDescriptor, toolMetaData)
        }
    }
}
