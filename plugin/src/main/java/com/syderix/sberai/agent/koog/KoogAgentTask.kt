/*
 * Builds and runs a Koog graph agent for one chat task. The app's Model description becomes Koog
 * model metadata, request params and a prompt executor, and event handlers are wired into the
 * agent. Top-level helpers decide when to compact history, run tool calls the user may have
 * rejected, and report prompt snapshots and token usage to an AgentEventsListener. KoogAgentTask
 * owns the agent and executor. init must run before run or resumeToolCall, because both read
 * lateinit fields. close releases what exists, only once. The storage, toolCallRegistry and
 * approvalQueue objects are created with the task and passed into the features and tools built in
 * init.
 */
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
import ai.koog.prompt.dsl.PromptBuilder
import ai.koog.prompt.executor.clients.openai.OpenAIChatParams
import ai.koog.prompt.executor.model.PromptExecutor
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
import com.syderix.sberai.agent.ModelProvider
import com.syderix.sberai.agent.ModelSelector
import com.syderix.sberai.agent.Subagent
import com.syderix.sberai.agent.ToolCallData
import com.syderix.sberai.agent.ToolCallRegistry
import com.syderix.sberai.agent.koog.compaction.TellaVanCompactionStrategy
import com.syderix.sberai.agent.koog.mcp.McpTool
import io.github.oshai.kotlinlogging.KotlinLogging
import io.modelcontextprotocol.kotlin.sdk.client.Client
import java.net.URI
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

private val logger = KotlinLogging.logger {}

/**
 * Fraction of the context window at which compaction is suggested: with a context length of
 * 100000, more than 80000 tokens used triggers it.
 */
const val COMPACTION_THRESHOLD_RATIO = 0.8

/**
 * Typed storage key for a Boolean value named historyCompression; the key object must be shared by
 * whoever reads and writes it.
 */
val historyCompressionKey = createStorageKey<Boolean>(
    "historyCompression"
)

/**
 * Typed storage key holding a Throwable under the name streamingException.
 */
val streamingExceptionKey = createStorageKey<Throwable>(
    "streamingException"
)

/**
 * Typed storage key holding an Int under the name repeatCounter.
 */
val repeatCounterKey = createStorageKey<Int>(
    "repeatCounter"
)

/**
 * Builds [LLMParams] from our [Model] DTO.
 */
fun Model.Params.buildLLMParams(
    useTools: Boolean,
    parallelToolCalls: Boolean
): LLMParams {
    // The tool choice is Auto only when useTools is set and None otherwise. Exactly one choice is
    // requested. parallelToolCalls is true only when the model supports it and the caller asks for
    // it; otherwise it is null rather than false.
    return OpenAIChatParams(
        temperature = temperature,
        maxTokens = maxTokens,
        toolChoice = if (useTools) LLMParams.ToolChoice.Auto else LLMParams.ToolChoice.None,
        numberOfChoices = 1,
        frequencyPenalty = frequencyPenalty,
        presencePenalty = presencePenalty,
        parallelToolCalls = if (supportsParallelToolCalls && parallelToolCalls) true else null
    )
}

/**
 * Builds [LLModel] from our [Model] DTO.
 */
fun Model.buildLlmModel(vararg capabilities: LLMCapability): LLModel {
    // The provider is always OpenAI, whatever host the model uses. Capabilities are exactly those
    // passed by the caller, and the Int token limits are widened to Long.
    return LLModel(
        provider = LLMProvider.OpenAI,
        id = this.id,
        capabilities = capabilities.toList(),
        contextLength = this.params.contextLength.toLong(),
        maxOutputTokens = this.params.maxTokens.toLong()
    )
}

/**
 * Any null along capabilities or modalities yields false, so only a model that explicitly lists
 * IMAGE counts.
 */
fun Model.supportsImages(): Boolean {
    return this.capabilities?.modalities
        ?.contains(Model.Capabilities.Modalities.IMAGE) == true
}

/**
 * Builds a [TellaVanPromptExecutor] for the given [Model].
 */
internal fun Model.buildExecutor(
    headersProvider: () -> Map<String, String>,
    tokenProvider: () -> String,
    maxConcurrentRequests: () -> Int,
): TellaVanPromptExecutor {
    // URI parsing or toURL throws when url is malformed or not absolute, so this fails before any
    // executor exists.
    val parsedUrl = URI(url).toURL()

    val cleanBaseUrl = parsedUrl.protocol +
            "://" +
            parsedUrl.host +
            if (parsedUrl.port != -1) ":${parsedUrl.port}" else ""

    // getPath excludes the query and fragment, so in the example above this is
    // "/v1/chat/completions". It is empty when the URL has no path.
    val endpointPath = parsedUrl.path

    return TellaVanPromptExecutor(
        model = this,
        tokenProvider = tokenProvider,
        baseUrl = cleanBaseUrl,
        chatCompletionsPath = endpointPath,
        headersProvider = headersProvider,
        maxConcurrentRequests = maxConcurrentRequests
    )
}

/**
 * Fetches tools exposed by [mcpClient] and wraps each into a [McpTool].
 */
suspend fun createToolRegistryFromMcpClient(mcpClient: Client): ToolRegistry {
    // The tool list is fetched once, while the registry is built; tools the server adds later are
    // not picked up.
    val sdkTools = mcpClient.listTools().tools

    return ToolRegistry {
        // A tool that fails to wrap is logged and skipped, so the remaining tools are still
        // registered.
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
        // Each handler is a factory call that takes the shared storage and listener. The
        // node-failure and subgraph-failure handlers take no arguments.
        onAgentCompleted(handleAgentCompleted(eventsManager))
        onAgentExecutionFailed(handleAgentExecutionFailed(eventsManager))
        onNodeExecutionFailed(handleNodeExecutionFailed())
        onSubgraphExecutionFailed(handleSubgraphExecutionFailed())

        // LLM call events
        onLLMCallStarting(handleLLMCallStarting(storage, eventsManager))
        onLLMCallCompleted(handleLLMCallCompleted(storage, eventsManager))

        // Streaming events
        onLLMStreamingStarting(handleLLMStreamingStarting(storage, eventsManager, currentStreamFrames))
        // The streaming start, frame and completion handlers all receive the same
        // currentStreamFrames list, created once per run of this lambda. Frames gathered during a
        // stream are therefore visible to the completion handler, which also gets the handleEvents
        // scope itself.
        onLLMStreamingCompleted(
            handleLLMStreamingCompleted(
                storage, eventsManager, this@handleEvents, currentStreamFrames
            )
        )

        onLLMStreamingFailed(handleLLMStreamingFailed())
        onLLMStreamingFrameReceived(handleLLMStreamingFrameReceived(storage, eventsManager, currentStreamFrames))

        // Tool call events
        onToolCallStarting(handleToolCallStarting(eventsManager, storage))
        onToolCallCompleted(handleToolCallCompleted(eventsManager, storage))
        onToolCallFailed(handleToolCallFailed(eventsManager, storage))
        onToolValidationFailed(handleToolValidationFailed(eventsManager, storage))
    }
}

/**
 * Looks at the totalTokensCount of the last assistant message only. With contextLength 32000 the
 * limit is 25600: 26000 returns true. A missing assistant message or count counts as 0 and returns
 * false.
 */
fun shouldCompactPromptAt(prompt: Prompt, contextLength: Long): Boolean {
    // A context length of zero or less would make the limit zero or negative, so compaction is
    // turned off instead.
    if (contextLength <= 0L) return false

    val responseMessage =
        prompt.messages
            .lastOrNull { it is Message.Assistant } as? Message.Assistant
    val tokensUsed = responseMessage?.metaInfo?.totalTokensCount ?: 0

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
    // Looks up the entry for this call id. When none exists, a new entry is registered with blank
    // event, run and agent ids, its data taken from the call itself.
    val toolCallData = toolCallRegistry.getOrRegister(
        toolCallId = toolCall.id,
        create = {
            ToolCallData(
                eventId = "",
                runId = "",
                toolCallId = toolCall.id,
                toolName = toolCall.tool,
                toolArgs = toolCall.argsJson.toKoogJSONObject(),
                agentId = ""
            )
        }
    )
    try {
        // A rejected call never reaches the environment. The model gets a ValidationError result
        // whose output text states the rejection, in place of tool output.
        return if (toolCallData.rejected) {
            ReceivedToolResult(
                id = toolCall.id,
                tool = toolCall.tool,
                toolArgs = toolCall.argsJson.toKoogJSONObject(),
                toolDescription = null,
                output = "The user rejected permission to use this specific tool call.",
                resultKind = ToolResultKind.ValidationError(
                    error = ToolException.ValidationFailure("rejected")
                ),
                result = null
            )
        } else {
            // While the tool runs, the coroutine context carries an ExecutingToolCall element with
            // the call id, or an empty string when the id is null.
            return withContext(ExecutingToolCall(toolCall.id ?: "")) {
                environment.executeTool(toolCall)
            }
        }
    } finally {
        // Runs on the rejected path, the executed path and when executeTool throws, so the entry
        // never outlives this call.
        toolCallRegistry.remove(toolCall.id)
    }
}

/**
 * Sends the prompt messages, plus the assistant response when it isn't blank,
 * to the snapshot listener.
 */
internal suspend fun firePromptSnapshot(
    eventsManager: AgentEventsListener,
    prompt: Prompt,
    response: Message.Assistant?
) {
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
internal suspend fun fireTokenUsage(
    eventsManager: AgentEventsListener,
    totalTokens: Int?,
    contextLength: Long?
) {
    // Nothing fires when either value is null or not positive. For example, 1500 tokens with an
    // 8192 context fires (1500, 8192), while 0 tokens fires nothing.
    if (totalTokens != null && totalTokens > 0 && contextLength != null && contextLength > 0) {
        eventsManager.onTokenUsageUpdated(totalTokens.toLong(), contextLength)
    }
}

/**
 * Reads the model inside a read session. Any exception thrown there is swallowed and yields null.
 */
internal suspend fun AIAgentContext.resolveLlModel(): LLModel? = runCatching {
    llm.readSession { this.model }
}.getOrNull()

/**
 * The constructor only stores providers and the listener; init builds the executor and agent from
 * them.
 */
class KoogAgentTask(
    private val defaultModelId: String,
    private val modelProvider: ModelProvider,
    private val apiKeyProvider: () -> String,
    private val subagentsProvider: () -> List<Subagent>,
    private val eventsManager: AgentEventsListener,
) {
    var taskId: String? = null
    // The chat id given to init, passed as the session id to every agent run.
    private var sessionId: String? = null
    // Written only by init, and volatile so other threads see the selected model id.
    @Volatile
    var mainModelId: String? = null
        private set
    // Flipped once by close, so repeated or concurrent close calls do nothing after the first.
    private val closed = AtomicBoolean(false)

    // init assigns executor before aiAgent, so if agent creation throws, this stays false even
    // though an executor exists.
    fun isInitialized(): Boolean = ::aiAgent.isInitialized && ::executor.isInitialized

    private lateinit var executor: PromptExecutor

    private lateinit var aiAgent: GraphAIAgent<String, String>
    // These three objects are created with the task and handed to the environment features, the
    // agents and the subagent tool, so they share one state.
    val storage: AIAgentStorage = AgentStorageImpl()
    val toolCallRegistry = ToolCallRegistry()
    internal val approvalQueue = ToolApprovalQueue()

    suspend fun init(
        taskId: String,
        chatId: UUID,
        mcpClients: List<Client>,
        toolRegistry: ToolRegistry,
        headersProvider: () -> Map<String, String>,
        compressHistory: Boolean,
        userProjectInfo: PromptBuilder.() -> Unit,
        modeReminder: () -> String,
        plannerFollowUpReminder: () -> String? = { null },
        prompt: PromptBuilder.() -> Unit
    ) {
        this.taskId = taskId
        this.sessionId = chatId.toString()
        // The provider must return a model here; a null makes !! throw after taskId and sessionId
        // are set but before the executor is built.
        val model = modelProvider.findModel(defaultModelId, ModelSelector.MAIN)!!
        mainModelId = model.id
        val askMode = modelProvider.askMode()

        // In ask mode, Tools and ToolChoice are left out, and Vision.Image is added only for
        // image-capable models. A text-only model in ask mode gets 8 capabilities; a non-ask image
        // model gets 11.
        val capabilities = buildList {
            add(LLMCapability.Completion)
            add(LLMCapability.Temperature)
            add(LLMCapability.Schema.JSON.Basic)
            add(LLMCapability.Schema.JSON.Standard)
            add(LLMCapability.Speculation)
            if (!askMode) {
                add(LLMCapability.Tools)
                add(LLMCapability.ToolChoice)
            }
            add(LLMCapability.Document)
            add(LLMCapability.MultipleChoices)
            add(LLMCapability.OpenAIEndpoint.Completions)
            if (model.supportsImages()) {
                add(LLMCapability.Vision.Image)
            }
        }
        val llmModel = model.buildLlmModel(*(capabilities.toTypedArray()))
        // apiKeyProvider serves as the token provider, and maxConcurrentRequests is passed as a
        // function reference rather than a fixed value.
        executor = model.buildExecutor(headersProvider, apiKeyProvider, modelProvider::maxConcurrentRequests)
        // Tool use in the params follows the same ask-mode rule as the capabilities. The parallel
        // flag is read once here.
        val llmParams = model.params.buildLLMParams(!askMode, modelProvider.parallelToolCalls())
        // The subagent path builds a second EnvironmentTransformFeature over the same registry;
        // env goes to the agent in both branches.
        val env = EnvironmentTransformFeature(toolCallRegistry)
        if (askMode) {
            // Ask mode gets an empty tool registry, with no subagent tool and no MCP clients.
            aiAgent = createAskAgent(
                llmParams, userProjectInfo, prompt, llmModel,
                executor, eventsManager, storage, ToolRegistry.EMPTY, env, compressHistory
            )
        } else {
            val feature = EnvironmentTransformFeature(toolCallRegistry)
            // Subagents are read once per init; later changes from the provider are not seen by
            // this agent.
            val subagents = subagentsProvider()
            val subagentTool = AiSubagentTool(
                defaultModelId, modelProvider, feature,
                storage, eventsManager, toolRegistry, userProjectInfo,
                headersProvider, apiKeyProvider, mcpClients, subagents,
                plannerFollowUpReminder = plannerFollowUpReminder
            )
            // The subagent tool is added to the caller's registry object, so that registry changes
            // in place.
            toolRegistry.add(subagentTool)
            // Unlike llmParams, the parallel-tool-calls setting is passed as a lambda, so the
            // agent can read the current value later.
            aiAgent = createMainAgent(
                llmParams, userProjectInfo, prompt, llmModel, executor,
                eventsManager, storage, toolRegistry, mcpClients, env, compressHistory,
                { modelProvider.parallelToolCalls() },
                modeReminder
            )
        }
    }

    // Throws when init has not assigned aiAgent, since the field is lateinit.
    suspend fun run(input: String = "") {
         // The empty string is the agent's input for a normal turn (the user's message is already in
         // the prompt given to init); a one-shot run passes the message here. sessionId is the chat id
         // given to init.
         aiAgent.run(input, sessionId)
    }

    // Runs the agent with a router input that sends the given call to tool-call extraction
    suspend fun resumeToolCall(call: MessagePart.Tool.Call) {
        // The call is serialized with its own serializer into a nested JSON element. The wrapper
        // is then encoded to one string, because the agent's input type is String.
        val routerInput = RouterInput(
            "extractToolCall",
            Json.Default.encodeToJsonElement(MessagePart.Tool.Call.serializer(), call)
        )
        val raw = Json.Default.encodeToString(RouterInput.serializer(), routerInput)
        aiAgent.run(raw, sessionId)
    }

    // Independent of init: builds a separate executor, which use closes when the block ends, and a
    // model with only completion capabilities.
    suspend fun compactNow(
        headersProvider: () -> Map<String, String>,
        historyBuilder: PromptBuilder.() -> Unit,
    ): String? {
        val model = modelProvider.findModel(defaultModelId, ModelSelector.MAIN)!!
        return model.buildExecutor(headersProvider, apiKeyProvider, modelProvider::maxConcurrentRequests).use {
            val llmModel = model.buildLlmModel(LLMCapability.Completion, LLMCapability.OpenAIEndpoint.Completions)
            // The request is the caller's history followed by one user message that asks for
            // scratchpad reasoning and then a fixed set of summary sections.
            val prompt = Prompt.build("compactNow") {
                historyBuilder()
                user(
                    """
                    You are performing a CONTEXT CHECKPOINT COMPACTION. This summary is CRITICAL — it will become the agent's ONLY memory of the past. The next LLM will resume work based solely on this summary. All crucial details, plans, errors, and user directives MUST be preserved.

                    Wrap your reasoning in <scratchpad>...</scratchpad> tags. Inside the scratchpad, think through the entire history: the user's overall goal, the agent's actions, tool outputs, file modifications, and any unresolved questions. Identify every piece of information essential for future actions.

                    After the closing </scratchpad> tag, emit the final summary using the exact section structure below. Do not repeat scratchpad content in the final summary. Be incredibly dense with information. Omit conversational filler.

                    ## Overall Goal
                    A single, concise sentence describing the user's high-level objective.

                    ## User Directives & Constraints
                    Bullet points: important instructions the user gave, conventions that must be followed, preferences expressed. Preserve these verbatim when wording matters.

                    ## Key Knowledge
                    Crucial facts learned during the conversation (build/test commands, API endpoints, file conventions, domain rules).

                    ## File System State
                    Files created, read, modified, or deleted — with status and critical learnings per file.

                    ## Recent Actions
                    Last few significant actions and their outcomes. Focus on facts.

                    ## Current Plan
                    Step-by-step plan with status markers: [DONE], [IN PROGRESS], [TODO].
                    """.trimIndent()
                )
            }
            // Called with an empty tool list. The result must be an assistant message, or the cast
            // throws.
            val response = it.execute(prompt, llmModel, emptyList()) as Message.Assistant
            // The reply text goes through stripScratchpad, and an all-blank result becomes null so
            // callers can tell that no summary came back.
            TellaVanCompactionStrategy.stripScratchpad(response.textContent()).ifBlank { null }
        }
    }

    // acceptTool, rejectTool and cancelPendingApprovals only forward to approvalQueue, passing a
    // null id on unchanged.
    fun acceptTool(toolCallId: String?) {
        approvalQueue.accept(toolCallId)
    }

    fun rejectTool(toolCallId: String?) {
        approvalQueue.reject(toolCallId)
    }

    fun cancelPendingApprovals() {
        approvalQueue.cancelPending()
    }

    suspend fun close() {
        // compareAndSet lets exactly one caller proceed. The isInitialized checks let close work
        // before init or after a partial init, closing the agent before the executor.
        if (!closed.compareAndSet(false, true)) return
        if (::aiAgent.isInitialized) aiAgent.close()
        if (::executor.isInitialized) executor.close()
    }
}
