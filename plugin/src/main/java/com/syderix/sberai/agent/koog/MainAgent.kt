/*
 * Builds the main chat agent from a lazily loaded system prompt, caller-supplied prompt builders,
 * a graph strategy, a tool registry and installed features. createMainAgent calls
 * createMainAgentToolRegistry, which merges a fixed set of tools picked by name from the shared
 * registry with the tools of every MCP client that createMcpToolRegistry collects.
 */
package com.syderix.sberai.agent.koog

import ai.koog.agents.core.agent.AIAgent
import ai.koog.agents.core.agent.GraphAIAgent
import ai.koog.agents.core.agent.config.AIAgentConfig
import ai.koog.agents.core.feature.AIAgentGraphFeature
import ai.koog.agents.core.feature.config.FeatureConfig
import ai.koog.agents.core.tools.ToolRegistry
import ai.koog.prompt.dsl.PromptBuilder
import ai.koog.prompt.dsl.prompt
import ai.koog.prompt.executor.model.PromptExecutor
import ai.koog.prompt.llm.LLModel
import ai.koog.prompt.params.LLMParams

import com.syderix.sberai.agent.AgentEventsListener
import com.syderix.sberai.agent.koog.util.SystemPromptLoader

import io.modelcontextprotocol.kotlin.sdk.client.Client

/**
 * Main agent. Capable of replying with chat messages to the user,
 * spawning sub-agents via the "agent" tool,
 * and calling tools directly: file reading, shell commands.
 */

private val systemPrompt by SystemPromptLoader.loadLazy("system-agent-main.md")

/**
 * The lambdas parallelToolCalls and modeReminder go to the strategy as functions, not as values
 * read here.
 */
suspend fun createMainAgent(
    lLMParams: LLMParams,
    userProjectInfo: PromptBuilder.() -> Unit,
    prompt: PromptBuilder.() -> Unit,
    llmModel: LLModel,
    executor: PromptExecutor,
    eventsManager: AgentEventsListener,
    storage: AIAgentStorage,
    toolRegistry: ToolRegistry,
    mcpClients: List<Client>,
    environmentTransformFeature: AIAgentGraphFeature<FeatureConfig, Unit>,
    compressHistory: Boolean,
    parallelToolCalls: () -> Boolean = { false },
    modeReminder: () -> String,
): GraphAIAgent<String, String> {
    val agentConfig = AIAgentConfig(
        prompt = prompt("agent 'main'", lLMParams) {
            system(systemPrompt)
            userProjectInfo()
            prompt()
        },
        model = llmModel,
        maxAgentIterations = 1000,
    )
    val strategy = chatAgentStrategy(compressHistory, eventsManager, parallelToolCalls, modeReminder)
    val tools = createMainAgentToolRegistry(toolRegistry, mcpClients)
    // The agent id is the same string as the prompt id.
    return AIAgent(
        promptExecutor = executor,
        agentConfig = agentConfig,
        strategy = strategy,
        toolRegistry = tools,
        id = "agent 'main'",
        installFeatures = installFeatures(environmentTransformFeature, storage, eventsManager),
    )
}

/** Build the tool registry for the main agent. */
suspend fun createMainAgentToolRegistry(
    toolRegistry: ToolRegistry,
    mcpClients: List<Client>,
    includeAgentTool: Boolean = true,
    includePlanTools: Boolean = true,
): ToolRegistry {
    // The list always holds exactly two registries, so reduce never sees an empty list; the
    // built-in tools come first and the MCP tools are added to them.
    return listOf(
        ToolRegistry {
            // Passing false for either flag leaves those tools out of the registry, while the
            // other tools stay.
            if (includeAgentTool) {
                tool(toolRegistry.getTool("agent"))
            }
            tool(toolRegistry.getTool("todo_write"))
            if (includePlanTools) {
                tool(toolRegistry.getTool("enter_plan_mode"))
                tool(toolRegistry.getTool("exit_plan_mode"))
            }
            tool(toolRegistry.getTool("list_directory"))
            tool(toolRegistry.getTool("read_file"))
            tool(toolRegistry.getTool("write_file"))
            tool(toolRegistry.getTool("edit"))
            tool(toolRegistry.getTool("grep_search"))
            tool(toolRegistry.getTool("glob"))
            // skill, ask_user_question and semantic_search are added only when toolRegistry has
            // them; the other tools go through getTool with no null check.
            toolRegistry.getToolOrNull("semantic_search")?.let { tool(it) }
            toolRegistry.getToolOrNull("skill")?.let { tool(it) }
            toolRegistry.getToolOrNull("ask_user_question")?.let { tool(it) }
            // The shell tool is added after the optional tools.
            tool(toolRegistry.getTool("run_shell_command"))
        },
        createMcpToolRegistry(mcpClients)
    ).reduce { t1, t2 -> t1 + t2 }
}

/**
 * takeIf guards reduce, which throws on an empty list, so no clients yields ToolRegistry.EMPTY;
 * with three clients the result is (r1 + r2) + r3.
 */
suspend fun createMcpToolRegistry(mcpClients: List<Client>) = mcpClients
    .takeIf { it.isNotEmpty() }
    ?.map { createToolRegistryFromMcpClient(it) }
    ?.reduce { t1, t2 -> t1 + t2 }
    ?: ToolRegistry.EMPTY
