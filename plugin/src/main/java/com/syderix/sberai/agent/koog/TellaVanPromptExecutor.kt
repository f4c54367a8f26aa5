/*
 * Runs Koog prompts through a TellaVanLLMClient that is rebuilt whenever tokenProvider returns a
 * different token, with chat and streaming calls gated by LlmRequestLimiter. Each call goes
 * acquire, client call, release, and the shared fields token, current, inFlight and pendingCancel
 * change only under lock. release closes a replaced client once its last user finishes, or cancels
 * it if a stream ended by job cancellation.
 */
package com.syderix.sberai.agent.koog

import ai.koog.agents.core.tools.ToolDescriptor
import ai.koog.prompt.Prompt
import ai.koog.prompt.dsl.ModerationResult
import ai.koog.prompt.executor.model.PromptExecutor
import ai.koog.prompt.llm.LLModel
import ai.koog.prompt.message.Message
import ai.koog.prompt.streaming.StreamFrame

import com.syderix.sberai.agent.Model
import com.syderix.sberai.client.llm.LlmRequestLimiter

import java.util.Collections
import java.util.IdentityHashMap

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow

internal class TellaVanPromptExecutor(
    private val model: Model,
    private val tokenProvider: () -> String,
    private val baseUrl: String,
    private val chatCompletionsPath: String,
    private val headersProvider: () -> Map<String, String>,
    private val limiter: LlmRequestLimiter = LlmRequestLimiter.INSTANCE,
    private val maxConcurrentRequests: () -> Int,
    onResponseMeta: (LlmResponseMeta) -> Unit = LlmResponseMetaBus::publish,
    private val clientFactory: (String) -> TellaVanLLMClient = { apiKey ->
        TellaVanLLMClient(
            model = model,
            apiKey = apiKey,
            baseUrl = baseUrl,
            chatCompletionsPath = chatCompletionsPath,
            headersProvider = headersProvider,
            onResponseMeta = onResponseMeta,
        )
    },
) : PromptExecutor() {
    private var token: String = ""
    private var current: TellaVanLLMClient? = null
    // Counts callers between acquire and release for each client instance, compared by identity.
    private val inFlight = IdentityHashMap<TellaVanLLMClient, Int>()
    // Clients whose stream was cancelled get cancel() instead of close() when their last user
    // releases.
    private val pendingCancel: MutableSet<TellaVanLLMClient> = Collections.newSetFromMap(IdentityHashMap())
    private val lock = Any()

    override suspend fun execute(prompt: Prompt, model: LLModel, tools: List<ToolDescriptor>): Message.Assistant =
        limiter.withPermit(maxConcurrentRequests()) {
            withClient { client -> client.execute(prompt.forChatCompletions(model), model, tools) }
        }

    override fun executeStreaming(prompt: Prompt, model: LLModel, tools: List<ToolDescriptor>): Flow<StreamFrame> {
        val safePrompt = prompt.forChatCompletions(model)
        val upstream = flow {
            // The client is acquired only when the limited flow is collected, not when
            // executeStreaming returns.
            val client = acquire()
            var cancelled = false
            try {
                emitAll(client.executeStreaming(safePrompt, model, tools))
            } catch (t: Throwable) {
                // Any other failure releases the client normally before being rethrown.
                cancelled = isJobCancellation(t)
                throw t
            } finally {
                release(client, cancelled)
            }
        }
        return limiter.limitFlow(maxConcurrentRequests, upstream)
    }

    override suspend fun moderate(prompt: Prompt, model: LLModel): ModerationResult = withClient { client ->
        client.moderate(prompt, model)
    }

    override fun close() {
        val clients = synchronized(lock) { (inFlight.keys + listOfNotNull(current)).toList() }
        clients.forEach { it.close() }
    }

    private fun isJobCancellation(t: Throwable): Boolean = t.javaClass.simpleName == "JobCancellationException"

    private suspend fun <T> withClient(block: suspend (TellaVanLLMClient) -> T): T {
        val client = acquire()
        return try {
            block(client)
        } finally {
            release(client, cancelled = false)
        }
    }

    private fun acquire(): TellaVanLLMClient = synchronized(lock) {
        val newToken = tokenProvider()
        val active = current
        // An empty token never reuses the active client, so every acquire builds a new one until a
        // non-empty token is stored.
        val client = if (active != null && token.isNotEmpty() && token == newToken && !active.isClosed()) {
            active
        } else {
            // Respect in-flight callers on the previous client — they will release it themselves.
            if (active != null && inFlight[active] == null) active.close()
            token = newToken
            clientFactory(newToken).also { current = it }
        }
        inFlight[client] = (inFlight[client] ?: 0) + 1
        client
    }

    private fun release(client: TellaVanLLMClient, cancelled: Boolean) = synchronized(lock) {
        if (cancelled) {
            pendingCancel.add(client)
            // Clearing current makes the next acquire build a fresh client.
            if (client === current) current = null
        }
        // Example: callers X and Y hold client A (count 2) when the token changes, so acquire
        // builds B and leaves A open. X's release leaves 1; Y's leaves 0, and since A is no longer
        // current it is closed. An unknown client counts as one user, so it reaches 0 at once.
        val remaining = (inFlight[client] ?: 1) - 1
        if (remaining > 0) {
            inFlight[client] = remaining
            return@synchronized
        }
        inFlight.remove(client)
        if (pendingCancel.remove(client)) {
            client.cancel()
        } else if (client !== current) {
            client.close()
        }
    }
}
