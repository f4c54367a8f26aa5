package com.syderix.sberai.agent.koog

import ai.koog.agents.core.agent.context.AIAgentGraphContextBase
import ai.koog.http.client.KoogHttpClientException
import ai.koog.prompt.message.Message

import com.syderix.sberai.client.TellaVanClientException

import io.ktor.util.rootCause
import io.ktor.utils.io.InternalAPI

/**
 * Проверяет ошибку стрима, сохранённую в [streamingExceptionKey].
 *
 * Возвращает false, пока счётчик [repeatCounterKey] не превысил 3 и ошибка не является
 * ни [IncompleteToolCallException] с исчерпанием выходных токенов, ни
 * [KoogHttpClientException] с HTTP 200. Иначе бросает [TellaVanClientException] как есть,
 * а любую другую ошибку — её корневой причиной.
 */
@OptIn(InternalAPI::class)
private suspend fun shouldRetryAfterError(
    context: AIAgentGraphContextBase,
    message: Message.Assistant,
): Boolean {
    val exception = context.storage.get(streamingExceptionKey)
    // Throws NullPointerException if the counter was never stored.
    val repeatCounter = context.storage.get(repeatCounterKey)!!
    // With no stored exception both casts give null, so the checks pass and a counter ≤ 3 returns
    // false.
    if (repeatCounter <= 3 &&
        (exception as? IncompleteToolCallException)?.outOfOutputTokens != true &&
        (exception as? KoogHttpClientException)?.statusCode != 200
    ) {
        return false
    }
    // A null stored exception falls through to the generic IllegalStateException.
    throw exception as? TellaVanClientException
        ?: exception?.rootCause
        ?: IllegalStateException("Agent execution failed")
}
