/*
 * Gates tool calls behind a decision. awaitDecision suspends on a Job kept per call id, and
 * accept, reject or cancelPending complete that Job to resume the caller with null or a cause.
 * withRequestLock serialises whole approval requests through one Mutex.
 */
package com.syderix.sberai.agent.koog

import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.resume
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.Job
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class ToolApprovalQueue {
    private val requestMutex = Mutex()
    private val pendingDecisions = ConcurrentHashMap<String, CompletableJob>()

    suspend fun <T> withRequestLock(block: suspend () -> T): T =
        requestMutex.withLock { block() }

    /**
     * Suspends until the tool call is accepted, rejected or cancelled.
     * Returns null when accepted, otherwise the cause the decision job completed with.
     */
    suspend fun awaitDecision(toolCallId: String?): Throwable? {
        val key = toolCallId.orEmpty()
        // Concurrent waiters on one id share a Job, so a single decision resumes them all.
        val job = pendingDecisions.computeIfAbsent(key) { Job() }
        try {
            return suspendCancellableCoroutine { continuation ->
                val handle = job.invokeOnCompletion { cause ->
                    continuation.resume(cause)
                }
                continuation.invokeOnCancellation { handle.dispose() }
            }
        } finally {
            // The two-argument remove leaves in place any Job that has since replaced this one.
            pendingDecisions.remove(key, job)
        }
    }

    fun accept(toolCallId: String?) {
        // This is a no-op unless a call with this id is already waiting.
        pendingDecisions[toolCallId.orEmpty()]?.complete()
    }

    fun reject(toolCallId: String?) {
        pendingDecisions[toolCallId.orEmpty()]?.completeExceptionally(Exception("Tool call is rejected"))
    }

    fun cancelPending() {
        // Cancelling completes each Job with a CancellationException, which waiters get back as
        // their cause.
        pendingDecisions.values.forEach { it.cancel() }
    }
}
