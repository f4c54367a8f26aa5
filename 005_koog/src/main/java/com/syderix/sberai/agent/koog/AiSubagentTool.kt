package com.syderix.sberai.agent.koog

import ai.koog.agents.core.tools.ToolRegistry
import com.syderix.sberai.agent.Model
import com.syderix.sberai.agent.ModelProvider
import com.syderix.sberai.agent.ModelSelector
import com.syderix.sberai.agent.Subagent
import com.syderix.sberai.agent.koog.util.SystemPromptLoader
import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging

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
