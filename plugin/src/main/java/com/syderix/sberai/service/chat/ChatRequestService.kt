/*
 * Posts chat messages as a streaming JSON request to the configured chat URL and hands the
 * response, line by line, to a subscriber that reports parsed messages through callbacks.
 * getStreamResponse builds the body with buildRequestModel, serialises it with Jackson, adds a
 * bearer token and blocks in HttpClient.send. Only exceptions thrown by send reach onError.
 * getSynchronousResponse wraps that blocking call in a coroutine so it can return the first
 * message as an ApiEntity. MessagePosition tells onMessage where a message sits in the reply.
 */
package com.syderix.sberai.service.chat

import com.fasterxml.jackson.databind.ObjectMapper
import com.syderix.sberai.api.ApiEntity
import com.syderix.sberai.api.toApiEntity
import com.syderix.sberai.service.auth.TokenService
import com.syderix.sberai.service.auth.TokenServices
import com.syderix.sberai.service.chat.model.ChatCommand
import com.syderix.sberai.service.chat.model.ChatMessage
import com.syderix.sberai.service.chat.model.ChatRequest
import com.syderix.sberai.service.chat.model.CodeSnippet
import com.syderix.sberai.service.settings.AppSettingsState
import com.syderix.sberai.service.settings.AppUrls
import com.syderix.sberai.util.ObjectMapperUtils

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration

import kotlin.coroutines.resume

import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine

class ChatRequestService(
    private val settings: AppSettingsState = AppSettingsState.getInstance(),
    private val objectMapper: ObjectMapper = ObjectMapperUtils.getInstance(),
    private val tokenService: TokenService = TokenServices.MODEL
) {
    // Blocks until the first message arrives; an error yields null.
    fun getSynchronousResponse(
        message: String,
        chatCommand: ChatCommand?,
        codeSnippet: CodeSnippet?
    ): ApiEntity? =
        runBlocking {
            // getStreamResponse runs on this thread inside the suspend block, so the continuation
            // is resumed from its callbacks before the block returns.
            suspendCancellableCoroutine { continuation ->
                val chatMessage = ChatMessage(message, null, ChatMessage.Role.USER, message)

                // singleCall = true selects SingleCallSubscriber, and errors resume with null
                // instead of throwing.
                getStreamResponse(
                    messages = listOf(chatMessage),
                    replyToId = null,
                    model = "CodeChat",
                    codeSnippet = codeSnippet,
                    chatCommand = chatCommand,
                    singleCall = true,
                    onError = { continuation.resume(null) },
                    onMessage = { data, _ ->
                        continuation.resume(data.toApiEntity())
                    },
                    onFinish = {},
                )
                // Handles a response that ended with neither a message nor an exception, so
                // runBlocking does not wait forever.
                if (continuation.isActive) continuation.resume(null)
            }
        }

    fun getStreamResponse(
        messages: List<ChatMessage>,
        replyToId: String? = null,
        model: String,
        codeSnippet: CodeSnippet? = null,
        chatCommand: ChatCommand? = null,
        singleCall: Boolean = false,
        onError: ((e: Exception) -> Unit)? = null,
        onMessage: (ChatMessage, MessagePosition) -> Unit,
        onFinish: Runnable,
    ) {
        // A new client is created for every request, and no client state is shared between calls.
        val httpClient = HttpClient.newHttpClient()

        val chatRequest = buildRequestModel(
            messages = messages,
            model = model,
            stream = true,
            codeSnippet = codeSnippet,
            command = chatCommand,
        )
        val requestString = objectMapper.writeValueAsString(chatRequest)

        val httpRequest = HttpRequest.newBuilder(URI(AppUrls.urls.chat))
            .header("Authorization", "Bearer ${tokenService.getAutoVersionAccessToken()}")
            .header("Content-Type", "application/json")
            .timeout(Duration.ofSeconds(200))
            .POST(HttpRequest.BodyPublishers.ofString(requestString))
            .build()

        // The subscriber receives the body as text lines, and both choices get the same reply id,
        // snippet and callbacks.
        val sseSubscriber = if (singleCall)
            SingleCallSubscriber(replyToId, codeSnippet, onMessage, onFinish)
        else
            StreamSubscriber(replyToId, codeSnippet, onMessage, onFinish)

        try {
            httpClient.send(httpRequest, HttpResponse.BodyHandlers.fromLineSubscriber(sseSubscriber))
        } catch (e: Exception) {
            // When onError is null, a failed send is swallowed and the caller receives no signal.
            onError?.invoke(e)
        }
    }

    /**
     * Converts the messages and then rewrites only the last one for a snippet or a command. An
     * empty message list makes last() throw NoSuchElementException whenever a snippet or command
     * is given.
     */
    private fun buildRequestModel(
        messages: List<ChatMessage>,
        model: String,
        codeSnippet: CodeSnippet? = null,
        stream: Boolean = true,
        command: ChatCommand? = null
    ): ChatRequest {
        // Sampling settings are fixed here and are not read from settings.
        val temperature = 0.2
        val topP = 0.95
        val n = 2
        val maxTokens = 2048

        val processedMessages = messages.map { it.toRequestMessage() }.toMutableList()

        codeSnippet?.let {
            // The snippet code is placed before the prompt: code "val x = 1" and content "explain"
            // become "val x = 1\n\nexplain".
            val lastMessage = processedMessages.last()
            processedMessages[processedMessages.lastIndex] =
                lastMessage.copy(content = codeSnippet.code + "\n\n" + lastMessage.content)
        }

        command?.let {
            // A command replaces the content with the bare code, or "" without a snippet, which
            // discards the prompt text combined in the step above.
            val commandMessage = processedMessages.last().copy(
                content = codeSnippet?.code ?: "",
                command = command.name,
                vars = command.vars,
            )
            processedMessages[processedMessages.lastIndex] = commandMessage
        }

        return ChatRequest(
            model = model,
            messages = processedMessages,
            temperature = temperature,
            topP = topP,
            n = n,
            maxTokens = maxTokens,
            stream = stream
        )
    }

    /**
     * ONLY marks a reply made of a single message, so it counts as both first and last.
     */
    enum class MessagePosition {
        FIRST,
        MIDDLE,
        LAST,
        ONLY;

        fun isFirst() = this == FIRST || this == ONLY

        fun isLast() = this == LAST || this == ONLY
    }
}
