/*
 * Bumps a repeat counter in the graph context storage, then rethrows any HTTP client failure
 * recorded during streaming as a TellaVan client exception; otherwise returns the message
 * unchanged.
 */
package com.syderix.sberai.agent.koog

import ai.koog.agents.core.agent.context.AIAgentGraphContextBase
import ai.koog.http.client.KoogHttpClientException
import ai.koog.prompt.message.Message

import com.syderix.sberai.client.TellaVanClientException
import com.syderix.sberai.client.TellaVanClientResponseException
import com.syderix.sberai.client.TellaVanError
import com.syderix.sberai.client.util.ExceptionUtils

import io.ktor.client.plugins.sse.SSEClientException
import io.ktor.utils.io.InternalAPI
import io.ktor.util.rootCause

// Counts the repeat and rethrows a client error stored while streaming, if any.
@OptIn(InternalAPI::class)
internal suspend fun repeatAssistantMessage(
    node: AIAgentGraphContextBase,
    input: Message.Assistant,
): Message.Assistant {
    // A missing counter counts as zero, so the first repeat stores 1.
    val repeatCount = node.storage.get(repeatCounterKey) ?: 0
    node.storage.set(repeatCounterKey, repeatCount + 1)
    val streamingFailure = node.storage.get(streamingExceptionKey)
    // Other stored failure types are ignored.
    if (streamingFailure is KoogHttpClientException) {
        // A TellaVanClientException anywhere in the cause chain takes priority over status-based
        // mapping.
        val rootCause = streamingFailure.cause?.rootCause
        (rootCause as? TellaVanClientException)?.let { exception -> throw exception }
        // Status-based mapping needs the response, available only when the direct cause is an
        // SSEClientException.
        val sseException = streamingFailure.cause as? SSEClientException
        val sseResponse = sseException?.response
        if (sseResponse != null) {
            // An exception resolved from the error body wins; a null body or null result falls
            // through.
            streamingFailure.errorBody?.let { body ->
                ExceptionUtils.resolveTellaVanClientException(
                    statusCode = sseResponse.status.value,
                    body = body,
                )
            }?.let { exception -> throw exception }
            // Fallback keeps status and raw body, with UNKNOWN when no error is read from the
            // response.
            throw TellaVanClientResponseException(
                statusCode = sseResponse.status.value,
                responseBody = streamingFailure.errorBody,
                tellaVanError = sseResponse.getTellaVanError() ?: TellaVanError.UNKNOWN,
            )
        }
    }
    return input
}
