package com.syderix.sberai.agent.koog

import ai.koog.agents.core.agent.GraphAIAgent
import ai.koog.agents.core.tools.ToolRegistry
import ai.koog.prompt.Prompt
import ai.koog.prompt.dsl.PromptBuilder
import ai.koog.prompt.executor.model.PromptExecutor
import ai.koog.prompt.llm.LLMCapability
import ai.koog.prompt.message.Message
import ai.koog.prompt.message.MessagePart
import com.syderix.sberai.agent.AgentEventsListener
import com.syderix.sberai.agent.ModelProvider
import com.syderix.sberai.agent.ModelSelector
import com.syderix.sberai.agent.Subagent
import com.syderix.sberai.agent.ToolCallRegistry
import com.syderix.sberai.agent.koog.compaction.TellaVanCompactionStrategy
import io.modelcontextprotocol.kotlin.sdk.client.Client
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.serialization.json.Json

class KoogAgentTask(
    private val defaultModelId: String,
    private val modelProvider: ModelProvider,
    private val apiKeyProvider: () -> String,
    private val subagentsProvider: () -> List<Subagent>,
    private val eventsManager: AgentEventsListener,
) {
    var taskId: String? = null
    private var sessionId: String? = null
    @Volatile
    var mainModelId: String? = null
        private set
    private val closed = AtomicBoolean(false)

    /**
     * Both must be set. run and resumeToolCall throw UninitializedPropertyAccessException until
     * init assigns aiAgent.
     */
    fun isInitialized(): Boolean = ::aiAgent.isInitialized && ::executor.isInitialized

    private lateinit var executor: PromptExecutor

    private lateinit var aiAgent: GraphAIAgent<String, String>
    val storage: AIAgentStorage = AgentStorageImpl()
    val toolCallRegistry = ToolCallRegistry()
    val approvalQueue = ToolApprovalQueue()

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
        // Throws NullPointerException if no main model matches defaultModelId.
        val model = modelProvider.findModel(defaultModelId, ModelSelector.MAIN)!!
        mainModelId = model.id
        val askMode = modelProvider.askMode()

        val capabilities = buildList {
            add(LLMCapability.Completion)
            add(LLMCapability.Temperature)
            add(LLMCapability.Schema.JSON.Basic)
            add(LLMCapability.Schema.JSON.Standard)
            add(LLMCapability.Speculation)
            // In ask mode the model is not declared as tool-capable, matching the empty tool
            // registry given to the ask agent.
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
        executor = model.buildExecutor(headersProvider, apiKeyProvider, modelProvider::maxConcurrentRequests)
        // The first argument is the same tools-enabled flag as the capability list, so params and
        // capabilities agree.
        val llmParams = model.params.buildLLMParams(!askMode, modelProvider.parallelToolCalls())
        val env = EnvironmentTransformFeature(toolCallRegistry)
        if (askMode) {
            aiAgent = createAskAgent(
                llmParams, userProjectInfo, prompt, llmModel,
                executor, eventsManager, storage, ToolRegistry.EMPTY, env, compressHistory
            )
        } else {
            // A second EnvironmentTransformFeature, separate from env, shared by the subagent
            // tool. Both wrap the same toolCallRegistry.
            val feature = EnvironmentTransformFeature(toolCallRegistry)
            val subagents = subagentsProvider()
            val subagentTool = AiSubagentTool(
                defaultModelId, modelProvider, feature,
                storage, eventsManager, toolRegistry, userProjectInfo,
                headersProvider, apiKeyProvider, mcpClients, subagents,
                plannerFollowUpReminder = plannerFollowUpReminder
            )
            // Mutates the caller's registry, so the subagent tool is offered to the main agent
            // alongside the other tools.
            toolRegistry.add(subagentTool)
            // parallelToolCalls is passed as a lambda here, unlike the value read once for
            // llmParams above.
            aiAgent = createMainAgent(
                llmParams, userProjectInfo, prompt, llmModel, executor,
                eventsManager, storage, toolRegistry, mcpClients, env, compressHistory,
                { modelProvider.parallelToolCalls() },
                modeReminder
            )
        }
    }

    suspend fun run() {
         // The empty string is the agent's input for a normal turn. sessionId is the chat id given
         // to init.
         aiAgent.run("", sessionId)
    }

    // Runs the agent with a router input that sends the given call to tool-call extraction
    suspend fun resumeToolCall(call: MessagePart.Tool.Call) {
        val routerInput = RouterInput(
            "extractToolCall",
            Json.Default.encodeToJsonElement(MessagePart.Tool.Call.serializer(), call)
        )
        // The call is first encoded to a JsonElement inside RouterInput, then the whole
        // RouterInput is encoded to the string the agent receives.
        val raw = Json.Default.encodeToString(RouterInput.serializer(), routerInput)
        aiAgent.run(raw, sessionId)
    }

    suspend fun compactNow(
        headersProvider: () -> Map<String, String>,
        historyBuilder: PromptBuilder.() -> Unit,
    ): String? {
        val model = modelProvider.findModel(defaultModelId, ModelSelector.MAIN)!!
        // Uses its own executor, closed by use when the block ends, so it does not depend on init
        // or the task's executor.
        return model.buildExecutor(headersProvider, apiKeyProvider, modelProvider::maxConcurrentRequests).use {
            val llmModel = model.buildLlmModel(LLMCapability.Completion, LLMCapability.OpenAIEndpoint.Completions)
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
            // No tools are offered. A reply that is not Message.Assistant throws
            // ClassCastException.
            val response = it.execute(prompt, llmModel, emptyList()) as Message.Assistant
            // A reply that is empty or blank once the scratchpad is stripped returns null instead
            // of an empty summary.
            val summary = TellaVanCompactionStrategy.stripScratchpad(response.textContent()).ifBlank { null }
            summary
        }
    }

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
        // Only the first call passes this check, so repeated or concurrent close calls release
        // resources once. The lateinit checks cover a close before init, or after init failed
        // partway.
        if (!closed.compareAndSet(false, true)) return
        if (::aiAgent.isInitialized) aiAgent.close()
        if (::executor.isInitialized) executor.close()
    }
}
