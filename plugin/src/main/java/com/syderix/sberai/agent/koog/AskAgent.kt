/*
 * Builds the main chat agent as a Koog graph agent that takes a String and returns a String. Its
 * prompt holds the ask system prompt, then the project info, then the caller's extra prompt
 * content. The strategy and installed features come from chatAgentStrategy and installFeatures,
 * and compressHistory switches history compression on or off.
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

private val systemPrompt by SystemPromptLoader.loadLazy("system-agent-ask.md")

/**
 * The arguments follow AIAgent's positional order: executor, config, strategy, tool registry and
 * then the id. The id "agent 'main'" keeps the same "agent '…'" form that subagents use with their
 * own names.
 */
fun createAskAgent(
    llmParams: LLMParams,
    userProjectInfo: PromptBuilder.() -> Unit,
    prompt: PromptBuilder.() -> Unit,
    llmModel: LLModel,
    executor: PromptExecutor,
    eventsManager: AgentEventsListener,
    storage: AIAgentStorage,
    toolRegistry: ToolRegistry,
    environmentTransformFeature: AIAgentGraphFeature<FeatureConfig, Unit>,
    compressHistory: Boolean,
): GraphAIAgent<String, String> = AIAgent(
    executor,
    AIAgentConfig(
        prompt = prompt("chat", llmParams) {
            // The system prompt is added first, so the project info and the caller's content come
            // after it in the prompt.
            system(systemPrompt)
            userProjectInfo()
            prompt()
        },
        maxAgentIterations = 1000,
        model = llmModel
    ),
    chatAgentStrategy(compressHistory, eventsManager),
    toolRegistry,
    "agent 'main'",
    installFeatures = installFeatures(environmentTransformFeature, storage, eventsManager)
)
