/*
 * Installs a hook that replaces the agent environment, as the pipeline creates it, with a
 * delegating wrapper. Single tool calls, with or without metadata, are sent to executeToolById
 * together with the original environment and the ToolCallRegistry given to the constructor.
 * Batched calls and problem reports go straight to the original environment. The feature keeps no
 * state of its own and takes no settings.
 */
package com.syderix.sberai.agent.koog

import ai.koog.agents.core.agent.config.AIAgentConfig
import ai.koog.agents.core.agent.entity.AIAgentStorageKey
import ai.koog.agents.core.environment.AIAgentEnvironment
import ai.koog.agents.core.environment.ReceivedToolResult
import ai.koog.agents.core.feature.AIAgentGraphFeature
import ai.koog.agents.core.feature.config.FeatureConfig
import ai.koog.agents.core.feature.pipeline.AIAgentGraphPipeline
import ai.koog.agents.core.tools.ToolCallMetadata
import ai.koog.prompt.message.MessagePart
import ai.koog.serialization.typeToken
import com.syderix.sberai.agent.ToolCallRegistry
import kotlin.reflect.typeOf

/**
 * Feature that wraps the AIAgentEnvironment so that single tool calls
 * are executed through the ToolCallRegistry.
 */
internal class EnvironmentTransformFeature(
    private val toolCallRegistry: ToolCallRegistry,
) : AIAgentGraphFeature<FeatureConfig, Unit> {

    /**
     * Typed to Unit to match the feature's Unit type argument, so the key carries no stored data.
     */
    override val key = AIAgentStorageKey<Unit>(
        name = "env-transform-feature",
        typeToken = typeToken(typeOf<Unit>())
    )

    override fun createInitialConfig(agentConfig: AIAgentConfig): FeatureConfig {
        // An empty anonymous config, because the feature has no options and install never reads
        // it.
        return object : FeatureConfig() {}
    }

    override fun install(
        config: FeatureConfig,
        pipeline: AIAgentGraphPipeline
    ) {
        // The captured original environment stays untouched, so every wrapper method can fall back
        // to it.
        pipeline.interceptEnvironmentCreated(this) { _, environment ->
            object : AIAgentEnvironment by environment {
                override suspend fun executeTool(toolCall: MessagePart.Tool.Call): ReceivedToolResult {
                    return executeToolById(toolCall, environment, toolCallRegistry)
                }

                override suspend fun executeTool(
                    toolCall: MessagePart.Tool.Call,
                    metadata: ToolCallMetadata
                ): ReceivedToolResult {
                    // Routed the same way as the overload without metadata.
                    return executeToolById(toolCall, environment, toolCallRegistry)
                }

                override suspend fun executeTools(
                    toolCalls: List<MessagePart.Tool.Call>
                ): List<ReceivedToolResult> {
                    // Kotlin delegation calls the original object directly, so its batch handling
                    // never reaches the single-call overrides above.
                    return environment.executeTools(toolCalls)
                }

                override suspend fun executeTools(
                    toolCalls: List<MessagePart.Tool.Call>,
                    metadata: ToolCallMetadata
                ): List<ReceivedToolResult> {
                    return environment.executeTools(toolCalls, metadata)
                }

                override suspend fun reportProblem(exception: Throwable) {
                    environment.reportProblem(exception)
                }
            }
        }
    }
}
