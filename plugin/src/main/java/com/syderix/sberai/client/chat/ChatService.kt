package com.syderix.sberai.client.chat

import com.syderix.sberai.client.chat.model.AssistantResponse
import kotlinx.coroutines.flow.Flow

/**
 * The chat completions endpoint: [send] waits for the whole answer, [flow] streams it (each
 * [Response.Content] holds the answer so far).
 */
interface ChatService {
    fun send(builder: ChatRequestBuilder.() -> Unit): Response

    fun flow(builder: ChatRequestBuilder.() -> Unit): Flow<Response>

    sealed interface Response {
        data class Content(val value: AssistantResponse) : Response

        /** Token counts of the request, sent when usage was asked for. */
        data class Usage(val promptTokens: Int, val completionTokens: Int, val totalTokens: Int) : Response
    }
}
