/*
 * Connects to an MCP server through a transport that each subclass opens, lists the server's tools
 * and forwards tool calls to it. start and stop take one mutex and publish STOPPED, STARTED or
 * FAILED through state, while the SDK client and tool list are volatile fields read without the
 * lock by listTools, hasTool, callTool and sdkClient. When the SDK client closes while started,
 * connectionClosed marks the client FAILED and, if reconnect is on, schedules another start after
 * a second. configurationChanged stops the client, hands the new configuration to the subclass,
 * and starts again only if it is enabled. The private helpers at the end convert the server's JSON
 * tool schemas into the agent's Tool model.
 */
package com.syderix.sberai.mcp.client

import com.intellij.openapi.diagnostic.Logger
import com.syderix.sberai.client.agent.model.ParameterType
import com.syderix.sberai.client.agent.model.Tool
import com.syderix.sberai.client.agent.model.ToolParameters
import com.syderix.sberai.client.agent.model.ToolProperty
import com.syderix.sberai.mcp.client.McpClient.State
import com.syderix.sberai.util.openapi.PluginUtils
import io.modelcontextprotocol.kotlin.sdk.client.Client
import io.modelcontextprotocol.kotlin.sdk.shared.Transport
import io.modelcontextprotocol.kotlin.sdk.types.CallToolRequest
import io.modelcontextprotocol.kotlin.sdk.types.CallToolRequestParams
import io.modelcontextprotocol.kotlin.sdk.types.ContentBlock
import io.modelcontextprotocol.kotlin.sdk.types.Implementation
import io.modelcontextprotocol.kotlin.sdk.types.TextContent
import kotlin.coroutines.cancellation.CancellationException
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

// MCP client over an SDK transport; with reconnect, a connection lost while started is opened again.
abstract class AbstractMcpClient<C : McpConfiguration>(
    protected val configuration: C,
    private val reconnect: Boolean,
) : McpClient<C> {

    /**
     * Makes start and stop run one at a time, so a reconnect and a stop, or two starts, cannot
     * overlap.
     */
    private val mutex = Mutex()
    private val _state = MutableStateFlow(State.STOPPED)
    /**
     * Assigned only after connect and listTools both succeed, so readers never see a client whose
     * tools are unknown.
     */
    @Volatile private var client: Client? = null
    @Volatile private var tools: List<io.modelcontextprotocol.kotlin.sdk.types.Tool> = emptyList()

    /** The SDK client of the running server (null unless started), for the agent's MCP tools. */
    val sdkClient: Client? get() = client

    override val serverId: String get() = configuration.id
    override val serverName: String get() = configuration.name
    override val state: StateFlow<State> = _state.asStateFlow()
    override var errorMessage: String? = null
        protected set

    /**
     * Opens the transport for the current configuration, on every start including reconnects;
     * anything it throws ends in FAILED with its message.
     */
    protected abstract suspend fun start(): Transport

    /**
     * Called in configurationChanged after the client has stopped and before it may start again.
     */
    protected abstract fun updateConfiguration(configuration: C)

    override fun listTools(): List<Tool> = tools.map { it.toTool() }

    override fun hasTool(name: String): Boolean = tools.any { it.name == name }

    override suspend fun start(cs: CoroutineScope): Unit = mutex.withLock {
        // Starting while already STARTED does nothing; from STOPPED or FAILED a new SDK client is
        // built.
        if (_state.value == State.STARTED) return
        var client: Client? = null
        try {
            // The subclass reports its own instance on close, so connectionClosed can tell a stale
            // client from the current one. The version falls back to "unknown".
            client = object : Client(Implementation(CLIENT_NAME, PluginUtils.tellaVanPluginVersion ?: "unknown")) {
                override fun onClose() {
                    super.onClose()
                    connectionClosed(this, cs)
                }
            }
            client.connect(start())
            tools = client.listTools().tools
            this.client = client
            errorMessage = null
            _state.value = State.STARTED
        } catch (e: CancellationException) {
            runCatching { client?.close() }
            throw e
        } catch (e: Exception) {
            logger.warn("Failed to start MCP server '$serverName'", e)
            runCatching { client?.close() }
            errorMessage = e.message ?: e.toString()
            _state.value = State.FAILED
        }
    }

    /**
     * The fields are cleared and STOPPED is set before close, so the onClose callback that close
     * may trigger finds another client and skips reconnecting.
     */
    override suspend fun stop(): Unit = mutex.withLock {
        val client = client
        this.client = null
        tools = emptyList()
        _state.value = State.STOPPED
        client?.close()
    }

    override suspend fun configurationChanged(cs: CoroutineScope, configuration: C) {
        stop()
        updateConfiguration(configuration)
        if (configuration.enabled) start(cs)
    }

    /**
     * Errors come back as error results rather than exceptions, except cancellation. A null SDK
     * result counts as an empty success. Text blocks are joined by newlines, and other blocks are
     * written as JSON; for example, two text blocks "a" and "b" give "a\nb".
     */
    override suspend fun callTool(name: String, arguments: JsonObject): McpCallToolResult {
        val client = client ?: return McpCallToolResult("MCP server '$serverName' is not started", true)
        val result = try {
            client.callTool(CallToolRequest(CallToolRequestParams(name = name, arguments = arguments)))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return McpCallToolResult(e.message ?: e.toString(), true)
        } ?: return McpCallToolResult("", false)
        val text = result.content.joinToString("\n") {
            (it as? TextContent)?.text ?: Json.encodeToString(ContentBlock.serializer(), it)
        }
        return McpCallToolResult(text, result.isError == true)
    }

    /**
     * The identity and state check drops callbacks from a client that was already stopped or
     * replaced. After the one-second delay the reconnect checks FAILED and enabled again, so a
     * stop or disabling in the meantime skips it.
     */
    private fun connectionClosed(closed: Client, cs: CoroutineScope) {
        if (client !== closed || _state.value != State.STARTED) return
        client = null
        tools = emptyList()
        errorMessage = "Connection to MCP server '$serverName' closed"
        _state.value = State.FAILED
        if (reconnect && cs.isActive) {
            cs.launch {
                delay(1.seconds)
                if (_state.value == State.FAILED && configuration.enabled) start(cs)
            }
        }
    }

    private companion object {
        const val CLIENT_NAME = "TellaVan"
        val logger: Logger = Logger.getInstance(AbstractMcpClient::class.java)
    }
}

/**
 * A missing description becomes empty, and a schema without properties or required gives an empty
 * map and list.
 */
private fun io.modelcontextprotocol.kotlin.sdk.types.Tool.toTool(): Tool = Tool(
    name = name,
    description = description ?: "",
    parameters = ToolParameters(
        properties = inputSchema.properties?.mapValues { it.value.toToolProperty() } ?: emptyMap(),
        required = inputSchema.required ?: emptyList(),
    ),
)

/**
 * A non-object schema is read as empty. For a union type the first entry counts, e.g.
 * ["string","null"] gives "string". A type that matches no ParameterType value becomes NUMBER for
 * "integer", OBJECT if nested properties exist, and STRING otherwise. items and properties are
 * converted recursively.
 */
private fun JsonElement.toToolProperty(): ToolProperty {
    val schema = this as? JsonObject ?: JsonObject(emptyMap())
    val typeElement = schema["type"]
    val type = ((typeElement as? JsonArray)?.firstOrNull() ?: typeElement).primitiveContent()
    val properties = (schema["properties"] as? JsonObject)?.mapValues { it.value.toToolProperty() }
    return ToolProperty(
        type = ParameterType.entries.find { it.value == type }
            ?: if (type == "integer") ParameterType.NUMBER else if (properties != null) ParameterType.OBJECT else ParameterType.STRING,
        description = schema["description"].primitiveContent(),
        enum = (schema["enum"] as? JsonArray)?.mapNotNull { it.primitiveContent() },
        items = schema["items"]?.toToolProperty(),
        properties = properties,
        required = (schema["required"] as? JsonArray)?.mapNotNull { it.primitiveContent() },
    )
}

/**
 * JsonNull is itself a JsonPrimitive whose content is the text "null", so it is excluded
 * explicitly.
 */
private fun JsonElement?.primitiveContent(): String? = (this as? JsonPrimitive)?.takeIf { it !is kotlinx.serialization.json.JsonNull }?.content
