package com.syderix.sberai.agent.koog

import ai.koog.agents.core.agent.GraphAIAgent
import ai.koog.agents.core.agent.context.AIAgentContext
import ai.koog.agents.core.agent.entity.createStorageKey
import ai.koog.agents.core.environment.AIAgentEnvironment
import ai.koog.agents.core.environment.ReceivedToolResult
import ai.koog.agents.core.environment.ToolResultKind
import ai.koog.agents.core.feature.AIAgentGraphFeature
import ai.koog.agents.core.feature.config.FeatureConfig
import ai.koog.agents.core.tools.ToolException
import ai.koog.agents.core.tools.ToolRegistry
import ai.koog.agents.features.eventHandler.feature.handleEvents
import ai.koog.prompt.Prompt
import ai.koog.prompt.executor.clients.openai.OpenAIChatParams
import ai.koog.prompt.llm.LLMCapability
import ai.koog.prompt.llm.LLMProvider
import ai.koog.prompt.llm.LLModel
import ai.koog.prompt.message.Message
import ai.koog.prompt.message.MessagePart
import ai.koog.prompt.params.LLMParams
import ai.koog.prompt.streaming.StreamFrame
import ai.koog.serialization.kotlinx.toKoogJSONObject

import com.syderix.sberai.agent.AgentEventsListener
import com.syderix.sberai.agent.ExecutingToolCall
import com.syderix.sberai.agent.Model
import com.syderix.sberai.agent.ToolCallData
import com.syderix.sberai.agent.ToolCallRegistry
import com.syderix.sberai.agent.koog.mcp.McpTool

import io.github.oshai.kotlinlogging.KotlinLogging
import io.modelcontextprotocol.kotlin.sdk.client.Client

import java.net.URI

import kotlinx.coroutines.withContext

private val logger = KotlinLogging.logger {}

const val COMPACTION_THRESHOLD_RATIO = 0.8

val historyCompressionKey = createStorageKey<Boolean>(
    "historyCompression"
)

val streamingExceptionKey = createStorageKey<Throwable>(
    "streamingException"
)

val repeatCounterKey = createStorageKey<Int>(
    "repeatCounter"
)

/**
 * Builds [LLMParams] from our [Model] DTO.
 */
fun buildLLMParams(
    params: Model.Params,
    useTools: Boolean,
    parallelToolCalls: Boolean
): LLMParams {
    return OpenAIChatParams(
        temperature = params.temperature,
        maxTokens = params.maxTokens,
        toolChoice = if (useTools) LLMParams.ToolChoice.Auto else LLMParams.ToolChoice.None,
        numberOfChoices = 1,
        frequencyPenalty = params.frequencyPenalty,
        presencePenalty = params.presencePenalty,
        parallelToolCalls = if (params.supportsParallelToolCalls && parallelToolCalls) true else null
    )
}

/**
 * Builds [LLModel] from our [Model] DTO.
 */
fun Model.buildLlmModel(vararg capabilities: LLMCapability): LLModel {
    return LLModel(
        provider = LLMProvider.OpenAI,
        id = this.id,
        capabilities = capabilities.toList(),
        contextLength = this.params.contextLength.toLong(),
        maxOutputTokens = this.params.maxTokens.toLong()
    )
}

fun Model.supportsImages(): Boolean {
    // A null capabilities or modalities value counts as no image support.
    return this.capabilities?.modalities
        ?.contains(Model.Capabilities.Modalities.IMAGE) == true
}

/**
 * Builds a [TellaVanPromptExecutor] for the given [Model].
 */
fun buildExecutor(
    model: Model,
    headersProvider: () -> Map<String, String>,
    tokenProvider: () -> String,
    maxConcurrentRequests: () -> Int,
): TellaVanPromptExecutor {
    // Throws if the model URL is malformed or not absolute.
    val parsedUrl = URI(model.url).toURL()

    val cleanBaseUrl = parsedUrl.protocol +
            "://" +
            parsedUrl.host +
            if (parsedUrl.port != -1) ":${parsedUrl.port}" else ""

    val endpointPath = parsedUrl.path

    return TellaVanPromptExecutor(
        model = model,
        fetchToken = tokenProvider,
        baseUrl = cleanBaseUrl,
        endpointPath = endpointPath,
        headers = headersProvider,
        maxConcurrentRequests = maxConcurrentRequests
    )
}

/**
 * Fetches tools exposed by [mcpClient] and wraps each into a [McpTool].
 */
suspend fun createToolRegistryFromMcpClient(mcpClient: Client): ToolRegistry {
    val sdkTools = mcpClient.listTools().tools

    return ToolRegistry {
        // A tool that fails to wrap is logged and skipped, so the registry still holds the rest. A
        // failure of listTools itself propagates.
        sdkTools.forEach { sdkTool ->
            try {
                tool(McpTool.create(mcpClient, sdkTool))
            } catch (e: Throwable) {
                logger.error(e) { "Failed to create MCP tool: ${sdkTool.name}" }
            }
        }
    }
}

/**
 * Registers all event handlers and lifecycle hooks for [GraphAIAgent].
 */
@Suppress("NAME_SHADOWING")
fun installFeatures(
    environmentTransformFeature: AIAgentGraphFeature<FeatureConfig, Unit>,
    storage: AIAgentStorage,
    eventsManager: AgentEventsListener
): GraphAIAgent.FeatureContext.() -> Unit = {
    install(environmentTransformFeature)

    val currentStreamFrames = mutableListOf<StreamFrame>()

    handleEvents {
        // Agent lifecycle events
        onAgentStarting(bootstrapSession(storage))
        onAgentCompleted(handleAgentCompleted(eventsManager))
        onAgentExecutionFailed(handleAgentExecutionFailed(eventsManager))
        onNodeExecutionFailed(handleNodeExecutionFailed())
        onSubgraphExecutionFailed(handleSubgraphExecutionFailed())

        // LLM call events
        onLLMCallStarting(handleLLMCallStarting(storage, eventsManager))
        onLLMCallCompleted(handleLLMCallCompleted(storage, eventsManager))

        // Streaming events
        onLLMStreamingStarting(handleLLMStreamingStarting(storage, eventsManager, currentStreamFrames))
        onLLMStreamingCompleted(
            handleLLMStreamingCompleted(
                storage, eventsManager, this@handleEvents, currentStreamFrames
            )
        )

        onLLMStreamingFailed(handleLLMStreamingFailed())
        // The starting, frame and completed handlers share one frame list for the current stream.
        onLLMStreamingFrameReceived(handleLLMStreamingFrameReceived(storage, eventsManager, currentStreamFrames))

        // Tool call events
        onToolCallStarting(handleToolCallStarting(eventsManager, storage))
        onToolCallCompleted(handleToolCallCompleted(eventsManager, storage))
        onToolCallFailed(handleToolCallFailed(eventsManager, storage))
        onToolValidationFailed(handleToolValidationFailed(eventsManager, storage))
    }
}

fun shouldCompactPromptAt(prompt: Prompt, contextLength: Long): Boolean {
    // A non-positive context length disables compaction instead of letting any token count pass
    // the threshold.
    if (contextLength <= 0L) return false

    val responseMessage =
        prompt.messages
            .lastOrNull { it is Message.Assistant } as? Message.Assistant
    val tokensUsed = responseMessage?.metaInfo?.totalTokensCount ?: 0

    // Compacts once the last assistant reply's total token count exceeds 80% of the context. For
    // example, with contextLength 10000 it compacts above 8000 tokens. With no assistant message,
    // or no token metadata, the count is 0 and this is false.
    return tokensUsed > contextLength * COMPACTION_THRESHOLD_RATIO
}

/**
 * Executes [toolCall] unless the user rejected it, and always drops it
 * from [toolCallRegistry] afterwards.
 */
suspend fun executeToolById(
    toolCall: MessagePart.Tool.Call,
    environment: AIAgentEnvironment,
    toolCallRegistry: ToolCallRegistry
): ReceivedToolResult {
    // A call not registered earlier gets a placeholder with empty session and request ids; it is
    // not rejected unless the registry says otherwise.
    val toolCallData = toolCallRegistry.getOrRegister(
        callId = toolCall.id,
        creator = {
            ToolCallData(
                sessionUuid = "",
                requestUuid = "",
                toolCallId = toolCall.id,
                tool = toolCall.tool,
                args = toolCall.argsJson.toKoogJSONObject(),
                message = ""
            )
        }
    )
    try {
        return if (toolCallData.rejected) {
            ReceivedToolResult(
                id = toolCall.id,
                tool = toolCall.tool,
                toolArgs = toolCall.argsJson.toKoogJSONObject(),
                toolDescription = null,
                content = "The user rejected permission to use this specific tool call.",
                resultKind = ToolResultKind.ValidationError(
                    reason = ToolException.ValidationFailure("rejected")
                ),
                result = null
            )
        } else {
            // Runs the tool with the call id in the coroutine context; a null id becomes an empty
            // string.
            return withContext(ExecutingToolCall(toolCall.id ?: "")) {
                environment.executeToolCall(toolCall)
            }
        }
    } finally {
        // Runs on every path (rejected, executed, or execution threw), so a call id never stays in
        // the registry after this returns.
        toolCallRegistry.remove(toolCall.id)
    }
}

/**
 * Sends the prompt messages, plus the assistant response when it isn't blank,
 * to the snapshot listener.
 */
private suspend fun fireOnPromptSnapshot(
    eventsManager: AgentEventsListener,
    prompt: Prompt,
    response: Message.Assistant?
) {
    // A blank assistant response is left out of the snapshot.
    val combined = if (response != null && !response.isBlankResponse()) {
        prompt.messages + response
    } else {
        prompt.messages
    }

    eventsManager.onPromptSnapshot(combined)
}

/**
 * Fires [AgentEventsListener.onTokenUsageUpdated] when both metrics known.
 */
private suspend fun fireTokenUsage(
    eventsManager: AgentEventsListener,
    totalTokens: Int?,
    contextLength: Long?
) {
    // Null or non-positive values skip the update, so the listener never sees a zero context
    // length.
    if (totalTokens != null && totalTokens > 0 && contextLength != null && contextLength > 0) {
        eventsManager.onTokenUsageUpdated(totalTokens, contextLength)
    }
}

/**
 * Any failure reading the session yields null instead of propagating.
 */
private suspend fun AIAgentContext.currentLlModel(): LLModel? = runCatching {
    llm.readSession { this.model }
}.getOrNull()
