package com.syderix.sberai.agent.koog

import ai.koog.http.client.ktor.KtorKoogHttpClient
import ai.koog.prompt.executor.clients.ConnectionTimeoutConfig
import ai.koog.prompt.executor.clients.openai.OpenAIClientSettings
import ai.koog.prompt.executor.clients.openai.OpenAILLMClient
import ai.koog.prompt.executor.clients.openai.base.AbstractOpenAILLMClient
import ai.koog.prompt.executor.clients.openai.base.models.OpenAIMessage
import ai.koog.prompt.executor.clients.openai.base.models.OpenAITool
import ai.koog.prompt.executor.clients.openai.base.models.OpenAIToolChoice
import ai.koog.prompt.executor.clients.openai.base.models.OpenAIUsage
import ai.koog.prompt.executor.clients.openai.models.OpenAIChatCompletionResponse
import ai.koog.prompt.executor.clients.openai.models.OpenAIChatCompletionStreamResponse
import ai.koog.prompt.llm.LLMProvider
import ai.koog.prompt.llm.LLModel
import ai.koog.prompt.params.LLMParams
import ai.koog.prompt.streaming.StreamFrame
import ai.koog.prompt.streaming.buildStreamFrameFlow
import com.syderix.sberai.agent.Model
import com.syderix.sberai.client.TellaVanClientResponseException
import com.syderix.sberai.client.util.ExceptionUtils
import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging
import io.ktor.client.HttpClient
import io.ktor.client.engine.apache5.Apache5
import io.ktor.client.plugins.DefaultRequest
import io.ktor.client.plugins.HttpRequestRetry
import io.ktor.client.plugins.api.Send
import io.ktor.client.plugins.api.createClientPlugin
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logging
import io.ktor.util.appendIfNameAbsent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.security.SecureRandom
import java.util.Collections
import java.util.IdentityHashMap
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.SSLContext

/**
 * Koog LLM client for TellaVan's OpenAI-compatible chat completions over a Ktor Apache5 HTTP client.
 *
 * Extends [OpenAILLMClient] with custom headers, timeouts and response metadata. Reasoning deltas of stream chunks
 * (`reasoning_content` / `reasoning` fields) are tracked per chunk for [processStreamingResponse]; [close] and
 * [cancel] cancel the coroutines of the underlying Ktor client.
 *
 * HTTP 429 responses are retried up to five times (except when the token limit is exhausted), with a linear
 * delay (`3000 * retry` ms) between attempts and an `X_RETRY_COUNT` header set on each retry.
 *
 * If `-Dgigacode.agent.save_requests=true`, every outgoing request JSON is written to
 * `~/.tellavan/logs/request_<timestamp>.json` for debugging (I/O errors are logged at error level).
 *
 * After [decodeResponse], [publishUsage] builds a [LlmResponseMeta] from [OpenAIUsage] and passes it to the same
 * `onResponseMeta` sink as the HTTP layer, so subscribers may see two events per request — keep
 * handlers idempotent or key by content if needed.
 */
public class TellaVanLLMClient(
    model: Model,
    apiKey: String,
    baseUrl: String,
    chatCompletionsPath: String,
    headersProvider: () -> Map<String, String>,
    onResponseMeta: (LlmResponseMeta) -> Unit = { r -> LlmResponseMetaBus.emit(r) },
    settings: OpenAIClientSettings = OpenAIClientSettings(
        baseUrl = baseUrl,
        timeoutConfig = ConnectionTimeoutConfig().copy(
            connectTimeoutMillis = model.params.connectTimeoutMs ?: ConnectionTimeoutConfig().connectTimeoutMillis,
            socketTimeoutMillis = model.params.socketTimeoutMs?.toInt()?.toLong() ?: ConnectionTimeoutConfig().socketTimeoutMillis,
        ),
        chatCompletionsPath = chatCompletionsPath,
    )
) : OpenAILLMClient(
    baseClient = AbstractOpenAILLMClient.createConfiguredHttpClient(
        apiKey,
        settings,
        KtorKoogHttpClient.Factory(
            baseKtorHttpClient(
                headersProvider = headersProvider,
                connectionRequestTimeoutMs = model.params.connectionRequestTimeoutMs,
                onResponseMeta = onResponseMeta,
            ),
            true,
            logger,
        ),
        GIGA_CODE_LLM_CLIENT_NAME
    ),
    settings = settings,
    toolSchemaGenerator = TellaVanToolSchemaGenerator()
) {

    companion object {
        private val logger: KLogger = KotlinLogging.logger {}
        private const val GIGA_CODE_LLM_CLIENT_NAME = "TellaVanLLMClient"

        private fun responseMetaPlugin(onResponseMeta: (LlmResponseMeta) -> Unit) =
            createClientPlugin(name = "TellaVanResponseMeta") {
                on(Send) { request ->
                    val call = proceed(request)
                    // Only the status is sent here. Usage comes later from publishUsage, so a
                    // successful call can produce two events.
                    onResponseMeta(LlmResponseMeta(status = call.response.status.value))
                    call
                }
            }

        private fun baseKtorHttpClient(
            headersProvider: () -> Map<String, String>,
            connectionRequestTimeoutMs: Long?,
            onResponseMeta: (LlmResponseMeta) -> Unit,
        ): HttpClient = HttpClient(Apache5) {
            if (logger.isTraceEnabled()) install(Logging) {
                level = LogLevel.ALL
            }
            install(responseMetaPlugin(onResponseMeta))
            install(HttpRequestRetry) {
                // Five retries means at most six attempts in all.
                maxRetries = 5
                // Only 429 is retried, and a 429 that reports an exhausted token limit fails at
                // once.
                retryIf { _, response ->
                    response.status.value == 429 && !response.isTokenLimitExhausted()
                }
                // The delay grows linearly: retry 1 waits 3000 ms and retry 5 waits 15000 ms, or
                // 45 s of waiting across all five.
                delayMillis { retry -> retry * 3000L }
                modifyRequest { request ->
                    request.headers.append("X_RETRY_COUNT", retryCount.toString())
                }
            }
            install(DefaultRequest) {
                // Headers already set on the request keep their value over the provider's. The
                // provider is read when requests are built, not once at startup.
                for ((k, v) in headersProvider()) headers.appendIfNameAbsent(k, v)
            }
            engine {
                dispatcher = Dispatchers.IO
                connectionRequestTimeoutMs?.let { connectionRequestTimeout = it }
                // Default trust managers: server certificates are validated against the JVM trust store
                sslContext = SSLContext.getInstance("TLS").apply {
                    // Null key managers mean no client certificate is presented.
                    init(null, null, SecureRandom())
                }
                customizeRequest {
                    this.setContentCompressionEnabled(true)
                    // Hard cancellation lets the coroutine cancellation in close abort exchanges
                    // already in flight.
                    this.setHardCancellationEnabled(true)
                }
            }
        }
    }

    private val closed = AtomicBoolean(false)

    public fun isClosed(): Boolean = closed.get()

    override fun llmProvider(): LLMProvider = LLMProvider.OpenAI

    /** reasoning_content дельты, привязанные к конкретному streaming chunk. */
    internal val reasoningByChunk: MutableMap<OpenAIChatCompletionStreamResponse, String> = Collections.synchronizedMap(IdentityHashMap())

    private val responseMetaSink: (LlmResponseMeta) -> Unit = onResponseMeta

    internal fun publishUsage(usage: OpenAIUsage?, model: String) {
        // No event is sent when usage is missing or cannot be converted.
        val tokenUsage = usage.toTokenUsage(model) ?: return
        // A failing subscriber must not break response decoding, so its exception is dropped.
        runCatching { responseMetaSink(LlmResponseMeta(status = 200, tokenUsage = tokenUsage)) }
    }

    // Only non-streaming responses publish usage here.
    override fun decodeResponse(data: String): OpenAIChatCompletionResponse =
        super.decodeResponse(data).also { resp -> publishUsage(resp.usage, resp.model) }

    override fun decodeStreamingResponse(data: String): OpenAIChatCompletionStreamResponse {
        // If the standard decoder fails, a second decoder gets a try; only when both fail is the
        // raw body logged and turned into a client exception, with status 200 because the HTTP
        // call itself succeeded.
        val response: OpenAIChatCompletionStreamResponse = runCatching {
                super.decodeStreamingResponse(data)
            }.getOrElse {
                try {
                    decodeChatCompletionStreamResponse(json, data)
                } catch (e: Throwable) {
                    logger.warn { "Bad response: ${data}" }
                    throw ExceptionUtils.resolveTellaVanClientException(200, data) ?: TellaVanClientResponseException(200, data)
                }
            }

        // Ищем поле reasoning в raw-строке для per-chunk привязки
        if ("\"reasoning" in data) {
            // Keys use identity, so equal-looking chunks never share an entry; the entry stays
            // until processStreamingResponse removes it for that same object.
            extractReasoningDelta(data)?.let { reasoningByChunk[response] = it }
        }

        return response
    }

    override fun processStreamingResponse(
        response: Flow<OpenAIChatCompletionStreamResponse>
    ): Flow<StreamFrame> = buildStreamFrameFlow {
        var finishReason: String? = null
        // Each chunk's reasoning entry is removed as it is consumed, and its reasoning is appended
        // before that chunk's content.
        response.collect { chunk ->
            // reasoning-дельта, сохранённая при декодировании этого chunk
            reasoningByChunk.remove(chunk)?.let { emitAppend(it) }

            chunk.choices.firstOrNull()?.let { choice ->
                choice.delta.content?.takeIf { it.isNotEmpty() }?.let { emitAppend(it) }
                choice.delta.toolCalls?.forEach { toolCall ->
                    upsertToolCall(toolCall.index, toolCall.id, toolCall.function?.name, toolCall.function?.arguments)
                }
                // A later non-null finish reason replaces an earlier one; if none ever arrives,
                // emitEnd gets null.
                choice.finishReason?.let { finishReason = it }
            }
        }
        emitEnd(finishReason)
    }

    private fun extractReasoningDelta(data: String): String? =
        runCatching {
            val root = json.parseToJsonElement(data).jsonObject
            val delta = root["choices"]?.jsonArray?.firstOrNull()?.jsonObject?.get("delta")?.jsonObject
            // When both fields are present, reasoning_content wins over reasoning.
            val value = delta?.get("reasoning_content") ?: delta?.get("reasoning")
            // If the value is not a primitive, jsonPrimitive throws, and runCatching turns that
            // into null, so odd shapes never fail the chunk.
            value?.jsonPrimitive?.contentOrNull
        }.getOrNull()

    override fun close() {
        // compareAndSet makes close idempotent, so a cancel after close, or concurrent closes, do
        // nothing.
        if (!closed.compareAndSet(false, true)) return
        // Отменяем корутины ktor-клиента, чтобы прервать активные запросы и стримы.
        (httpClient as KtorKoogHttpClient).ktorClient.coroutineContext.cancel()
        super.close()
    }

    /** Отмена по запросу пользователя: закрывает клиент и отменяет его корутины. */
    internal fun cancel() {
        logger.info { "Cancelling by user's request!" }
        close()
    }

    override fun serializeProviderChatRequest(
        messages: List<OpenAIMessage>,
        model: LLModel,
        tools: List<OpenAITool>?,
        toolChoice: OpenAIToolChoice?,
        params: LLMParams,
        stream: Boolean
    ): String {
        val request: String = super.serializeProviderChatRequest(messages, model, tools, toolChoice, params, stream)
        // Save full request to disk when debug mode enabled
        if (java.lang.Boolean.getBoolean("tellavan.agent.save_requests")) saveRequestToDisk(request)

        return request
    }

    /** Save request JSON to ~/.tellavan/logs/ for debugging. */
    private fun saveRequestToDisk(requestJson: String) {
        try {
            val logDir = java.io.File(System.getProperty("user.home"), ".tellavan/logs")
            logDir.mkdirs()
            val timestamp = java.time.format.DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss")
                .format(java.time.LocalDateTime.now())
            // The timestamp has one-second resolution, so two requests in the same second write to
            // the same file and the later one wins.
            val filename = "request_${timestamp}.json"
            val logFile = java.io.File(logDir, filename)
            logFile.writeText(requestJson)
        } catch (e: Exception) {
            logger.error(e) { "Failed to save request to disk" }
        }
    }
}
