/*
 * Turns a ChatRequestBuilder block into an authenticated POST and reads the answer back, either
 * whole or streamed. Both send and flow go through request, which serializes the built
 * ChatCompletionRequest to a JSON tree so extra fields can be added, then sets the bearer token,
 * trace and session headers. A non-OK status is handed with its body to ExceptionUtils before any
 * parsing.
 */
package com.syderix.sberai.client.chat

import com.fasterxml.jackson.databind.node.ObjectNode
import com.syderix.sberai.client.TraceInfo
import com.syderix.sberai.client.apache.httpclient.HttpClient
import com.syderix.sberai.client.auth.AuthService
import com.syderix.sberai.client.chat.model.AssistantResponse
import com.syderix.sberai.client.impl.ClientConfigurationProvider
import com.syderix.sberai.client.jarvis.api.models.ChatCompletionResponse
import com.syderix.sberai.client.util.ExceptionUtils
import com.syderix.sberai.client.util.ObjectMapperUtils
import com.syderix.sberai.client.util.addAuthorizationBearer
import com.syderix.sberai.client.util.addSessionId
import com.syderix.sberai.client.util.addTraceInfo
import com.syderix.sberai.client.util.isOk
import com.syderix.sberai.client.util.readBodyAsString
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.flowOn
import org.apache.hc.client5.http.classic.methods.HttpPost
import org.apache.hc.core5.http.ContentType
import org.apache.hc.core5.http.io.entity.StringEntity

/**
 * OpenAI-style chat completions at the configured chat URL: one JSON answer for [send], server-sent
 * events (`data: {chunk}` ... `data: [DONE]`) for [flow]. Only the first choice is read.
 */
class ChatServiceImpl(
    private val configuration: ClientConfigurationProvider,
    private val authService: AuthService,
    private val httpClient: HttpClient,
) : ChatService {

    override fun send(builder: ChatRequestBuilder.() -> Unit): ChatService.Response {
        // The token is fetched while the request is built, so an auth failure surfaces before any
        // HTTP call.
        val post = request(ChatRequestBuilder().apply(builder), stream = false)
        return httpClient.post(post) { response ->
            val body = response.readBodyAsString()
            if (!response.isOk()) ExceptionUtils.throwException(response.code, body)
            val answer = ObjectMapperUtils.instance.readValue(body, ChatCompletionResponse::class.java)
            // A response with no choice at index 0 yields an empty answer rather than an error.
            ChatService.Response.Content(AssistantResponse(answer.choices.firstOrNull { it.index == 0 }?.message?.content.orEmpty()))
        }
    }

    /**
     * channelFlow with flowOn(Dispatchers.IO) runs the blocking post and line reads on an IO
     * thread, and nothing is sent until the flow is collected.
     */
    override fun flow(builder: ChatRequestBuilder.() -> Unit): Flow<ChatService.Response> = channelFlow {
        val post = request(ChatRequestBuilder().apply(builder), stream = true)
        httpClient.post(post) { response ->
            if (!response.isOk()) ExceptionUtils.throwException(response.code, response.readBodyAsString())
            // Each Content carries the whole answer so far: deltas "Hel" then "lo" send "Hel" then
            // "Hello".
            val text = StringBuilder()
            response.entity.content.bufferedReader(Charsets.UTF_8).useLines { lines ->
                for (line in lines) {
                    // Blank separator lines and other event-stream fields are skipped.
                    if (!line.startsWith("data:")) continue
                    val data = line.removePrefix("data:").trim()
                    if (data == "[DONE]") break
                    // A payload that is not a chunk is the backend's error report.
                    val chunk = runCatching { ObjectMapperUtils.instance.readValue(data, ChatCompletionResponse::class.java) }
                        .getOrElse { ExceptionUtils.throwException(response.code, data) }
                    // Empty deltas send nothing, so no repeated snapshot is emitted.
                    chunk.choices.firstOrNull { it.index == 0 }?.delta?.content?.takeIf { it.isNotEmpty() }?.let {
                        text.append(it)
                        // trySendBlocking waits on this IO thread while the collector lags, which
                        // holds back further reads.
                        trySendBlocking(ChatService.Response.Content(AssistantResponse(text.toString())))
                    }
                    // Usage may arrive in a chunk of its own, and missing counts are sent as 0.
                    chunk.usage?.let {
                        trySendBlocking(ChatService.Response.Usage(it.promptTokens ?: 0, it.completionTokens ?: 0, it.totalTokens ?: 0))
                    }
                }
            }
        }
    }.flowOn(Dispatchers.IO)

    private fun request(builder: ChatRequestBuilder, stream: Boolean): HttpPost {
        val body = ObjectMapperUtils.instance.valueToTree<ObjectNode>(builder.build(stream))
        // Usage is only requested for streamed requests, so send ignores includeUsage.
        if (stream && builder.includeUsage) body.putObject("stream_options").put("include_usage", true)
        return HttpPost(configuration.chatUrl).apply {
            addAuthorizationBearer(authService.getAccessToken())
            // The message id, when set, becomes the trace's request id; otherwise a default
            // TraceInfo is used.
            addTraceInfo(builder.messageId?.let { TraceInfo(requestId = it) } ?: TraceInfo())
            builder.chatId?.let { addSessionId(it) }
            if (stream) addHeader("Accept", "text/event-stream")
            entity = StringEntity(ObjectMapperUtils.instance.writeValueAsString(body), ContentType.APPLICATION_JSON)
        }
    }
}
