/*
 * Resolves a model id against an agent configuration into a Model descriptor for the agent layer.
 * findModel optionally consults the project's inference load cache and hands a per-model load
 * lookup to a selection helper. It then builds request parameters from the chosen entry's API
 * properties, with streaming forced on and some timeouts taken from global properties. The
 * concurrency limit and the parallel tool-call setting are read from app settings and a feature
 * flag on each call, while ask mode is fixed per instance.
 */
package com.syderix.sberai.agent.koog

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.syderix.sberai.agent.Model
import com.syderix.sberai.agent.ModelProvider
import com.syderix.sberai.agent.ModelSelector
import com.syderix.sberai.client.config.model.Configuration
import com.syderix.sberai.service.inference.InferenceLoadCacheService
import com.syderix.sberai.service.inference.ModelLoad
import com.syderix.sberai.service.settings.AppSettingsService
import com.syderix.sberai.service.settings.TellaVanProperties
import com.syderix.sberai.service.settings.model.Feature

internal class ConfigModelProvider(
    private val askMode: Boolean,
    private val config: Configuration.AgentConfig,
    private val project: Project? = null,
) : ModelProvider {

    override fun findModel(modelId: String, selector: ModelSelector): Model? {
        // The cache is used only when a project was given and is not disposed; otherwise every
        // model's load reads as ModelLoad.UNKNOWN.
        val loadCache = project?.takeIf { !it.isDisposed }?.service<InferenceLoadCacheService>()
        // This runs before the lookup, so the load callback reads the cache only after any
        // refresh.
        loadCache?.refreshIfStale()
        // If no entry matches, the method returns null and no Model is built.
        val model = findModel(config, modelId, selector) { loadCache?.getModelLoad(it) ?: ModelLoad.UNKNOWN } ?: return null
        val properties = model.aiApi
        return Model(
            id = model.id,
            name = model.name,
            url = model.url ?: config.url,
            params = Model.Params(
                maxTokens = properties.maxTokens,
                n = properties.n,
                stream = true,
                temperature = properties.temperature,
                topP = properties.topP,
                topK = properties.topK,
                frequencyPenalty = properties.frequencyPenalty,
                presencePenalty = properties.presencePenalty,
                repetitionPenalty = properties.repetitionPenalty,
                connectTimeoutMs = TellaVanProperties.connectTimeoutMs,
                connectionRequestTimeoutMs = TellaVanProperties.connectionRequestTimeoutMs,
                socketTimeoutMs = 200000,
                supportsParallelToolCalls = model.pluginSide.supportsParallelToolCalls,
                contextLength = model.pluginSide.contextWindowSize
            ),
            capabilities = model.capabilities?.toModelCapabilities(),
            private = model.private,
        )
    }

    /**
     * This is read from settings on each call, so changes apply without rebuilding the provider.
     */
    override fun maxConcurrentRequests() = AppSettingsService.getInstance()
        .configuration.agent.maxConcurrentRequests

    override fun parallelToolCalls(): Boolean = Feature.PARALLEL_TOOL_CALLS.isEnabled()

    override fun askMode() = askMode
}
