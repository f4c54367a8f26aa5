package com.syderix.sberai.agent.koog

import ai.koog.http.client.ktor.KtorKoogHttpClient
import ai.koog.prompt.Prompt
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
import ai.koog.prompt.llm.LLMCapability
import ai.koog.prompt.llm.LLMProvider
import ai.koog.prompt.llm.LLModel
import ai.koog.prompt.message.AttachmentSource
import ai.koog.prompt.message.Message
import ai.koog.prompt.message.MessagePart
import ai.koog.prompt.params.LLMParams
import ai.koog.prompt.message.ResponseMetaInfo
import ai.koog.prompt.streaming.StreamFrame
import ai.koog.prompt.streaming.buildStreamFrameFlow
import com.syderix.sberai.agent.Model
import com.syderix.sberai.client.TellaVanClientResponseException
import com.syderix.sberai.client.TellaVanError
import com.syderix.sberai.client.util.ExceptionUtils
import com.syderix.sberai.client.util.Headers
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
import io.ktor.client.statement.HttpResponse
import io.ktor.util.appendIfNameAbsent
import java.security.SecureRandom
import java.util.Collections
import java.util.IdentityHashMap
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.SSLContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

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
    onResponseMeta: (LlmResponseMeta) -> Unit = { r -> LlmResponseMetaBus.publish(r) },
    settings: OpenAIClientSettings = OpenAIClientSettings(
        baseUrl = baseUrl,
        timeoutConfig = ConnectionTimeoutConfig().copy(
            connectTimeoutMillis = model.params.connectTimeoutMs ?: ConnectionTimeoutConfig().connectTimeoutMillis,
            socketTimeoutMillis = model.params.socketTimeoutMs?.toInt()?.toLong() ?: ConnectionTimeoutConfig().socketTimeoutMillis,
        ),
        chatCompletionsPath = chatCompletionsPath,
    )
) : OpenAILLMClient(
    httpClient = AbstractOpenAILLMClient.createConfiguredHttpClient(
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
    toolsConverter = TellaVanToolSchemaGenerator()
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
                    onResponseMeta(LlmResponseMeta(statusCode = call.response.status.value))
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
        runCatching { responseMetaSink(LlmResponseMeta(statusCode = 200, usage = tokenUsage)) }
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
                    json.decodeChatCompletionStreamResponse(data)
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
        // The usage the stream reports (its last chunk, as stream_options.include_usage asks) ends the stream.
        var metaInfo: ResponseMetaInfo? = null
        // Each chunk's reasoning entry is removed as it is consumed, and its reasoning is appended
        // before that chunk's content.
        response.collect { chunk ->
            chunk.usage?.let { metaInfo = createMetaInfo(it) }
            // reasoning-дельта, сохранённая при декодировании этого chunk
            reasoningByChunk.remove(chunk)?.let { emitReasoningDelta(text = it) }

            chunk.choices.firstOrNull()?.let { choice ->
                choice.delta.content?.takeIf { it.isNotEmpty() }?.let { emitTextDelta(it) }
                choice.delta.toolCalls?.forEach { toolCall ->
                    emitToolCallDelta(id = toolCall.id, name = toolCall.function?.name, args = toolCall.function?.arguments, index = toolCall.index)
                }
                // A later non-null finish reason replaces an earlier one; if none ever arrives,
                // emitEnd gets null.
                choice.finishReason?.let { finishReason = it }
            }
        }
        metaInfo?.let { emitEnd(finishReason, it) } ?: emitEnd(finishReason)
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

/**
 * Prepares a prompt for chat-completions providers: strips images the model cannot take, hoists
 * images inside tool results to direct user image parts so the provider actually sees them while
 * preserving tool-result order before the next assistant turn, and drops blank assistant text.
 */
internal fun Prompt.forChatCompletions(model: LLModel): Prompt =
    stripUnsupportedImages(model)
        .hoistToolResultImages()
        .dropBlankAssistantText()

/**
 * Removes blank text parts from assistant messages. A message that would be left without parts
 * keeps its original parts.
 */
internal fun Prompt.dropBlankAssistantText(): Prompt {
    // When nothing needs changing, the same prompt instance is returned.
    if (messages.none { message -> message is Message.Assistant && message.hasBlankText() }) return this
    val sanitized = messages.map { message ->
        if (message is Message.Assistant) message.dropBlankText() else message
    }
    return if (sanitized == messages) this else copy(messages = sanitized)
}

private fun Message.Assistant.hasBlankText(): Boolean =
    parts.any { part -> part is MessagePart.Text && part.text.isBlank() }

private fun Message.Assistant.dropBlankText(): Message.Assistant {
    val sanitizedParts = parts.filterNot { part -> part is MessagePart.Text && part.text.isBlank() }
    // If every part is blank text, the original parts are kept, so the message never ends up with
    // zero parts.
    return if (sanitizedParts.isEmpty() || sanitizedParts == parts) this else copy(parts = sanitizedParts)
}

/**
 * When the model has no image capability, remove image parts and leave the user explicit text
 * context in their place.
 */
internal fun Prompt.stripUnsupportedImages(model: LLModel): Prompt {
    // A model with null capabilities counts as having no image support, so its images are
    // stripped.
    if (model.capabilities?.contains(LLMCapability.Vision.Image) == true) return this
    val sanitized = messages.map { message ->
        if (message is Message.User) message.stripImages() else message
    }
    return if (sanitized == messages) this else copy(messages = sanitized)
}

private fun Message.User.stripImages(): Message.User {
    var removedImage = false
    val sanitizedParts = parts.mapNotNull { part ->
        part.stripImages().also { stripped ->
            if (stripped != part && part.isImage()) removedImage = true
        }
    }
    if (sanitizedParts == parts) return this
    // Only directly attached images add the message-level placeholder. A stripped tool result
    // already carries its own placeholder, so it does not get a second one here.
    val text = if (removedImage) IMAGE_OMITTED_PLACEHOLDER else return copy(parts = sanitizedParts)
    return copy(parts = sanitizedParts + MessagePart.Text(text))
}

private fun MessagePart.RequestPart.stripImages(): MessagePart.RequestPart? = when (this) {
    is MessagePart.Attachment -> if (source is AttachmentSource.Image) null else this
    is MessagePart.Tool.Result -> {
        val sanitizedParts = parts.filterNot { it.isImage() }
        // One placeholder per tool result, however many images were removed. For example, parts
        // [text, image, image] become [text, placeholder].
        if (sanitizedParts.size == parts.size) this else copy(parts = sanitizedParts + MessagePart.Text(IMAGE_OMITTED_PLACEHOLDER))
    }
    else -> this
}

internal const val IMAGE_OMITTED_PLACEHOLDER =
    "[image omitted: the current model does not support image input]"

internal fun Prompt.hoistToolResultImages(): Prompt {
    val sanitized = messages.map { message ->
        if (message is Message.User) message.hoistToolResultImages() else message
    }
    return if (sanitized == messages) this else copy(messages = sanitized)
}

private fun Message.User.hoistToolResultImages(): Message.User {
    if (parts.none { part -> part is MessagePart.Tool.Result && part.parts.any { it.isImage() } }) return this

    val hoistedImages = mutableListOf<MessagePart.ContentPart>()
    val sanitizedParts = parts.map { part ->
        if (part !is MessagePart.Tool.Result) return@map part
        val images = part.parts.filter { it.isImage() }
        if (images.isEmpty()) return@map part
        hoistedImages += images
        val remainingParts = part.parts.filterNot { it.isImage() }
            .ifEmpty { listOf(MessagePart.Text(HOISTED_IMAGE_PLACEHOLDER)) }
        part.copy(parts = remainingParts)
    }
    // Hoisted images go after every part, so tool results keep their original order and stay
    // together. The images follow in the order their tool results appeared.
    return copy(parts = sanitizedParts + hoistedImages)
}

private fun MessagePart.isImage(): Boolean =
    this is MessagePart.Attachment && source is AttachmentSource.Image

private const val HOISTED_IMAGE_PLACEHOLDER = "[tool result image]"

internal fun HttpResponse.getTellaVanError(): TellaVanError? {
    // A response without the error-code header yields null, and so does an unrecognised code.
    val code = headers[Headers.X_TELLAVAN_ERROR_CODE.key] ?: return null
    return runCatching {
        TellaVanError.entries.find { it.code == code }
    }.getOrNull()
}

/**
 * This requires both status 429 and the token-limit error code. A 429 without that code is not
 * reported as exhausted.
 */
internal fun HttpResponse.isTokenLimitExhausted(): Boolean =
    status.value == 429 && getTellaVanError() == TellaVanError.TOKEN_LIMIT_EXHAUSTED

/** Provider retry metadata taken from the raw response. */
internal fun HttpResponse.toResponseMeta(): LlmResponseMeta = LlmResponseMeta(
    statusCode = status.value,
    tokenLimitExhausted = isTokenLimitExhausted(),
)

// Maps reported usage plus the upstream model (blank names dropped) to LlmTokenUsage; null when
// nothing was reported.
internal fun OpenAIUsage?.toTokenUsage(model: String?): LlmTokenUsage? {
    val usage = this ?: return null
    val tokenUsage = LlmTokenUsage(
        model = model?.takeIf { it.isNotBlank() },
        promptTokens = usage.promptTokens?.toLong(),
        completionTokens = usage.completionTokens?.toLong(),
        totalTokens = usage.totalTokens?.toLong(),
    )
    // Returns null when the built usage reports as empty, so callers never receive an empty usage
    // value.
    return tokenUsage.takeUnless { it.isEmpty() }
}

// Decodes a stream chunk leniently, filling in a missing id and object type before building the
// strict Koog response.
internal fun Json.decodeChatCompletionStreamResponse(data: String): OpenAIChatCompletionStreamResponse {
    val response = decodeFromString<RelaxedOpenAIChatCompletionStreamResponse>(data)
    return OpenAIChatCompletionStreamResponse(
        choices = response.choices,
        created = response.created,
        id = response.id.orEmpty(),
        model = response.model,
        serviceTier = response.serviceTier,
        systemFingerprint = response.systemFingerprint,
        objectType = response.objectType ?: "chat.completion.chunk",
        usage = response.usage,
    )
}

private const val FINISH_REASON_CONTENT_FILTER = "content_filter"
