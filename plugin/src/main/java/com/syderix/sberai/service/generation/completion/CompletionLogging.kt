/*
 * Times a completion model call and emits fixed event names through send when a hint is shown from
 * the cache or asynchronously.
 */
package com.syderix.sberai.service.generation.completion

import com.syderix.sberai.client.completion.model.CompletionResponse
import com.syderix.sberai.completion.CompletionContext
import com.syderix.sberai.service.logging.send
import java.time.Duration
import java.time.Instant
import java.util.UUID
import java.util.concurrent.Callable

// Runs the request and returns its response together with the call duration in milliseconds.
fun withLoggingContext(
    uuid: UUID,
    context: CompletionContext,
    completionRequest: Callable<CompletionResponse>,
): Pair<CompletionResponse, Long> {
    val callStart = Instant.now()
    val completionResponse = completionRequest.call()
    // The wall-clock gap is truncated to whole milliseconds, so 1.9 ms gives 1. If call() throws,
    // the exception propagates and no duration is returned.
    val modelMs = Duration.between(callStart, Instant.now()).toMillis()
    return Pair(completionResponse, modelMs)
}

fun logCompletionCacheUsed() {
    send("completion.hint.shown.cache")
}

fun logAsyncCompletionUsed() {
    send("completion.hint.shown.async")
}
