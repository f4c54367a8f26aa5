package com.syderix.sberai.agent.koog

import ai.koog.agents.core.agent.AIAgent
import ai.koog.agents.core.agent.GraphAIAgent
import ai.koog.agents.core.agent.config.AIAgentConfig
import ai.koog.agents.core.tools.ToolRegistry
import ai.koog.agents.features.eventHandler.feature.handleEvents
import ai.koog.prompt.dsl.prompt
import ai.koog.prompt.llm.LLMCapability

import com.syderix.sberai.agent.AgentEventsListener
import com.syderix.sberai.agent.Model

/**
 * Runs a one-shot task through a Koog [AIAgent] using the chat strategy, without any tool
 * access.
 *
 * Agent and LLM-call events are forwarded to [uiListener]. A single executor is shared for the
 * life of the call and closed on return.
 *
 * @param agentId agent identifier, also used as the prompt id.
 * @param model the model to use; per-request generation params are taken from [Model.params] via
 *   [buildLLMParams].
 * @param systemPrompt forwarded as the prompt's system message.
 * @param prompt the task content.
 * @return the agent's result.
 */
public suspend fun runAgentTask(
    agentId: String,
    model: Model,
    systemPrompt: String,
    prompt: String,
    uiListener: AgentEventsListener,
    tokenProvider: () -> String,
    headersProvider: () -> Map<String, String> = { emptyMap() },
    maxConcurrentProvider: () -> Int = { 1 },
): String {
    // The capability list has no tool capability, in line with the agent having no tools.
    val llmModel = model.buildLlmModel(
        LLMCapability.Completion,
        LLMCapability.Temperature,
        LLMCapability.Speculation,
        LLMCapability.Document,
        LLMCapability.MultipleChoices,
        LLMCapability.OpenAIEndpoint.Completions,
    )
    // Tools stay off here, matching the tool-free strategy and ToolRegistry.EMPTY below; enabling
    // them in only one place would leave the three out of step.
    val llmParams = model.params.buildLLMParams(useTools = false, parallelToolCalls = false)
    // use closes the executor whether run returns or throws, so no executor outlives this call.
    return model.buildExecutor(headersProvider, tokenProvider, maxConcurrentProvider).use { executor ->
        val agent = AIAgent(
            promptExecutor = executor,
            strategy = chatAgentStrategy(),
            toolRegistry = ToolRegistry.EMPTY,
            agentConfig = AIAgentConfig(
                prompt = prompt(agentId, llmParams) { system(systemPrompt) },
                model = llmModel,
                maxAgentIterations = MAX_TASK_ITERATIONS,
            ),
            id = agentId,
            installFeatures = taskAgentFeatures(uiListener),
        )
        // The run stops after at most MAX_TASK_ITERATIONS graph iterations.
        agent.run(prompt)
    }
}

/**
 * Upper bound on graph iterations for a single task agent run.
 */
private const val MAX_TASK_ITERATIONS: Int = 10

/**
 * LLM-call, streaming and agent-lifecycle feature for the task agent. Each Koog event is translated
 * into the matching [AgentEventsListener] callback; streaming start and completion are reported as
 * LLM-call start and completion.
 */
private fun taskAgentFeatures(
    eventsManager: AgentEventsListener,
): GraphAIAgent.FeatureContext.() -> Unit = {
    handleEvents {
        onLLMCallStarting { eventsManager.onLLMCallStarting(it.context.agentId) }
        onLLMCallCompleted { eventsManager.onLLMCallCompleted(it.runId, it.eventId, it.response) }
        // Streamed calls report their start through the same callback as plain calls, so a
        // listener sees one start per call either way.
        onLLMStreamingStarting { eventsManager.onLLMCallStarting(it.context.agentId) }
        onLLMStreamingFrameReceived { eventsManager.onLLMStreamingFrameReceived(it.streamFrame) }
        // Streaming completion carries no single response, so the listener gets null here;
        // listeners must accept a null response.
        onLLMStreamingCompleted { eventsManager.onLLMCallCompleted(it.runId, it.eventId, null) }
        onAgentCompleted { eventsManager.onAgentCompleted(it.agent.id) }
        onAgentExecutionFailed { eventsManager.onAgentExecutionFailed(it.agent.id) }
    }
}
