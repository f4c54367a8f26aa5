/*
 * Gathers one chat request through chained setters and turns it into a ChatCompletionRequest in
 * build, which ChatServiceImpl calls once per request with the stream flag. The id and usage
 * fields can be read from outside because ChatServiceImpl puts them into headers and stream
 * options rather than into the built request. The model settings stay private and reach the
 * backend only through build.
 */
package com.syderix.sberai.client.chat

import com.syderix.sberai.client.chat.model.ChatRequest
import com.syderix.sberai.client.jarvis.api.models.ChatCompletionRequest
import com.syderix.sberai.client.jarvis.api.models.ChatCompletionRequestMessagesInner
import java.util.UUID

/**
 * Collects one chat request: the messages (their file context inlined into the text), the model
 * settings and the ids the backend files it under. Unset settings are left out of the request.
 */
class ChatRequestBuilder {
    private val messages = mutableListOf<ChatRequest.Message>()
    private var model: String? = null
    private var temperature: Double? = null
    private var topP: Double? = null
    private var n: Int? = null
    private var maxTokens: Int? = null
    var chatId: UUID? = null
        private set
    var messageId: UUID? = null
        private set
    var serviceId: String? = null
        private set
    var includeUsage: Boolean = false
        private set

    fun chatId(id: UUID) = apply { chatId = id }
    fun messageId(id: UUID) = apply { messageId = id }
    fun serviceId(id: String?) = apply { serviceId = id }
    fun includeUsage(include: Boolean) = apply { includeUsage = include }
    fun model(id: String?) = apply { model = id }
    fun temperature(value: Double) = apply { temperature = value }
    fun topP(value: Double) = apply { topP = value }
    fun n(value: Int) = apply { n = value }
    fun maxTokens(value: Int) = apply { maxTokens = value }

    /** Replaces the messages collected so far. */
    fun messages(list: List<ChatRequest.Message>) = apply { messages.clear(); messages.addAll(list) }
    fun addSystemMessage(text: String) = apply { messages.add(ChatRequest.Message("system", text)) }
    fun addUserMessage(text: String) = apply { messages.add(ChatRequest.Message("user", text)) }

    /**
     * Throws IllegalArgumentException when no message was added. A null model becomes an empty
     * model name, while the other unset settings stay null, and serviceId is sent as the user
     * field.
     */
    fun build(stream: Boolean): ChatCompletionRequest {
        require(messages.isNotEmpty()) { "A chat request needs at least one message" }
        return ChatCompletionRequest(
            model = model.orEmpty(),
            messages = ChatServiceUtils.withContext(messages).map { it.toInner() },
            stream = stream,
            maxTokens = maxTokens,
            topP = topP,
            n = n,
            temperature = temperature,
            user = serviceId,
        )
    }

    /**
     * Maps the role text to the generated enum by its value, so "system" and "user" from the add
     * methods match, and any other role fails the whole build.
     */
    private fun ChatRequest.Message.toInner() = ChatCompletionRequestMessagesInner(
        role = ChatCompletionRequestMessagesInner.Role.entries.firstOrNull { it.value == role }
            ?: throw IllegalArgumentException("Unknown chat role: $role"),
        content = content,
    )
}
