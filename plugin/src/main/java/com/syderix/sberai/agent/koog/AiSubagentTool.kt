package com.syderix.sberai.agent.koog

import ai.koog.agents.core.agent.AIAgent
import ai.koog.agents.core.agent.config.AIAgentConfig
import ai.koog.agents.core.feature.AIAgentGraphFeature
import ai.koog.agents.core.feature.config.FeatureConfig
import ai.koog.agents.core.tools.Tool
import ai.koog.agents.core.tools.ToolRegistry
import ai.koog.prompt.dsl.PromptBuilder
import ai.koog.prompt.dsl.prompt
import ai.koog.prompt.llm.LLMCapability
import ai.koog.serialization.typeToken
import com.syderix.sberai.agent.AgentEventsListener
import com.syderix.sberai.agent.Model
import com.syderix.sberai.agent.ModelProvider
import com.syderix.sberai.agent.ModelSelector
import com.syderix.sberai.agent.Subagent
import com.syderix.sberai.agent.koog.util.SystemPromptLoader
import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging
import io.modelcontextprotocol.kotlin.sdk.client.Client

private val logger: KLogger = KotlinLogging.logger {}

/**
 * Loaded on first access rather than when the file is initialised.
 */
private val agentToolDescription by SystemPromptLoader.loadLazy("agent-tool.md")

/**
 * Resolves the [Model] for a subagent type.
 *
 *  - Built-ins resolve [defaultModelId] through their own [BuiltinSubagent.modelSelector].
 *  - User-defined subagents resolve [Subagent.modelId] through [ModelProvider.findModel]
 *    with [ModelSelector.MAIN].
 *  - If resolution fails, [defaultModelId] is resolved with [ModelSelector.MAIN].
 */
internal fun resolveSubagentModel(
    agentType: String,
    defaultModelId: String,
    modelProvider: ModelProvider,
    subagents: List<Subagent>,
): Model? {
    // A built-in match wins over any user entry with that name, and its result is returned as is,
    // even null, with no MAIN fallback.
    BuiltinSubagents.find(agentType)?.let { builtin ->
        return modelProvider.findModel(defaultModelId, builtin.modelSelector)
    }
    val modelId = subagents.firstOrNull { it.name == agentType }?.modelId
    // A missing or blank model id, or one that does not resolve, falls through to the default
    // model.
    if (!modelId.isNullOrBlank()) {
        modelProvider.findModel(modelId, ModelSelector.MAIN)?.let { return it }
    }
    return modelProvider.findModel(defaultModelId, ModelSelector.MAIN)
}

/**
 * Creates a ToolRegistry with a fixed subset of tools taken from the main registry.
 *
 * @param toolRegistry the main agent's tool registry
 * @param includeBash whether to include run_shell_command in the registry
 */
internal fun createReadOnlyToolRegistry(
    toolRegistry: ToolRegistry,
    includeBash: Boolean = true
): ToolRegistry = ToolRegistry {
    // These five are fetched with getTool, unlike the optional tools below.
    tool(toolRegistry.getTool("todo_write"))
    tool(toolRegistry.getTool("list_directory"))
    tool(toolRegistry.getTool("read_file"))
    tool(toolRegistry.getTool("grep_search"))
    tool(toolRegistry.getTool("glob"))
    if (includeBash) {
        tool(toolRegistry.getTool("run_shell_command"))
    }


    // Optional tools are added only when the main registry has them.
    toolRegistry.getToolOrNull("ask_user_question")?.let { tool(it) }
    toolRegistry.getToolOrNull("skill")?.let { tool(it) }
}

/**
 * Generates the agent tool description by combining the base template with
 * available built-in and user-defined subagents.
 *
 * @param subagents user-defined subagents; those named like a built-in from
 *   [BuiltinSubagents] are not duplicated.
 * @param defaultModelId the main-chat model id used to decide which built-ins are available.
 * @param modelProvider source of availability checks.
 */
internal fun generateAgentToolDescription(
    subagents: List<Subagent>,
    defaultModelId: String,
    modelProvider: ModelProvider,
): String {
    val builtinSubagents = BuiltinSubagents.available(defaultModelId, modelProvider)
    val builtinNames = BuiltinSubagents.all.map { it.name }.toSet()
    // User entries named like any built-in are dropped even when that built-in is unavailable for
    // this model.
    val allSubagents = (builtinSubagents + subagents.filterNot { it.name in builtinNames })
        .filter { it.name.isNotBlank() && it.description.isNotBlank() }

    // For name "explore" and description "Reads code" the line is "- **explore**: Reads code".
    val descriptions = allSubagents.joinToString("\n") { "- **${it.name}**: ${it.description}" }
    // With no subagents left, the placeholder becomes an empty string.
    return agentToolDescription.replace("{{agents_descriptions}}", descriptions)
}

/**
 * The "agent" tool: runs the requested subagent on its own system prompt, model and toolset, and returns its final
 * answer to the calling agent. Built-ins take their toolset from [BuiltinSubagent]; user-defined subagents get the
 * main registry (without this tool) plus MCP tools, narrowed by their `tools` / `disallowedTools` lists.
 */
internal class AiSubagentTool(
    private val defaultModelId: String,
    private val modelProvider: ModelProvider,
    private val feature: AIAgentGraphFeature<FeatureConfig, Unit>,
    private val storage: AIAgentStorage,
    private val eventsManager: AgentEventsListener,
    private val toolRegistry: ToolRegistry,
    private val userProjectInfo: PromptBuilder.() -> Unit,
    private val headersProvider: () -> Map<String, String>,
    private val apiKeyProvider: () -> String,
    private val mcpClients: List<Client>,
    private val subagents: List<Subagent>,
    private val plannerFollowUpReminder: () -> String? = { null },
) : Tool<AgentToolArgs, AgentToolResult>(
    typeToken<AgentToolArgs>(),
    typeToken<AgentToolResult>(),
    "agent",
    generateAgentToolDescription(subagents, defaultModelId, modelProvider),
) {
    override suspend fun execute(args: AgentToolArgs): AgentToolResult {
        val builtin = BuiltinSubagents.find(args.agentType)
        val subagent: Subagent = builtin ?: subagents.firstOrNull { it.name == args.agentType }
            ?: return AgentToolResult("", successful = false, errorMessage = "Unknown subagent type '${args.agentType}'")
        val model = resolveSubagentModel(args.agentType, defaultModelId, modelProvider, subagents)
            ?: return AgentToolResult("", successful = false, errorMessage = "No model available for subagent '${args.agentType}'")
        logger.info { "Starting subagent '${subagent.name}' (${args.description}) on model ${model.id}" }
        val tools = builtin?.toolRegistry(toolRegistry, mcpClients) ?: userSubagentTools(subagent)
        val capabilities = buildList {
            addAll(listOf(LLMCapability.Completion, LLMCapability.Temperature, LLMCapability.Tools, LLMCapability.ToolChoice))
            add(LLMCapability.OpenAIEndpoint.Completions)
            if (model.supportsImages()) add(LLMCapability.Vision.Image)
        }
        val llmParams = model.params.buildLLMParams(true, modelProvider.parallelToolCalls())
        val id = "agent '${subagent.name}'"
        return model.buildExecutor(headersProvider, apiKeyProvider, modelProvider::maxConcurrentRequests).use { executor ->
            val agent = AIAgent(
                promptExecutor = executor,
                strategy = chatAgentStrategy(listener = eventsManager, parallelToolCalls = { modelProvider.parallelToolCalls() }),
                toolRegistry = tools,
                agentConfig = AIAgentConfig(
                    prompt = prompt(id, llmParams) {
                        system(subagent.prompt)
                        userProjectInfo()
                    },
                    model = model.buildLlmModel(*capabilities.toTypedArray()),
                    maxAgentIterations = 1000,
                ),
                id = id,
                installFeatures = installFeatures(feature, storage, eventsManager),
            )
            val answer = agent.run(args.prompt)
            // The planner's answer carries the follow-up reminder for the main agent, when there is one.
            val reminder = if (subagent.name == PLANNER_AGENT) plannerFollowUpReminder() else null
            AgentToolResult(if (reminder.isNullOrBlank()) answer else "$answer\n\n$reminder")
        }
    }

    private suspend fun userSubagentTools(subagent: Subagent): ToolRegistry = ToolRegistry {
        toolRegistry.tools
            .filter { it.name != name && (subagent.tools.isEmpty() || it.name in subagent.tools) && it.name !in subagent.disallowedTools }
            .forEach { tool(it) }
    } + createMcpToolRegistry(mcpClients)
}
