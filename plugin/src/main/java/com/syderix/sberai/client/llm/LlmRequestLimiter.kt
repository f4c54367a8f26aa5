/*
 * Caps how many LLM calls run at once across the plugin through one shared semaphore held in an
 * atomically swappable gate. Each caller passes the current limit, and when it differs from the
 * gate's limit a fresh gate replaces the old one. A call keeps the gate it acquired from until it
 * releases, so a limit change affects only later calls. Flows hold one permit for their whole
 * collection.
 */
package com.syderix.sberai.client.llm

import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.sync.Semaphore

/**
 * Global concurrency limiter for LLM invocations.
 * Limit value is read at the moment a request reaches the limiter to respect runtime configuration changes.
 */
class LlmRequestLimiter {
    private class Gate(val limit: Int) {
        val semaphore: Semaphore = Semaphore(limit)
    }

    private val gate = AtomicReference(Gate(DEFAULT_LIMIT))

    /**
     * Suspends until a permit is free, then runs the block and returns its result.
     */
    suspend fun <T> withPermit(limit: Int, block: suspend () -> T): T {
        val current = gateFor(limit)
        current.semaphore.acquire()
        return try {
            block()
        } finally {
            // Releases to the same gate it acquired from, even if the shared gate was swapped
            // meanwhile.
            current.semaphore.release()
        }
    }

    fun <T> limitFlow(
        limitProvider: () -> Int,
        upstream: Flow<T>,
    ): Flow<T> =
        flow {
            // The limit is read when collection starts, not when the flow is built.
            withPermit(limitProvider()) {
                emitAll(upstream)
            }
        }

    private fun gateFor(limit: Int): Gate {
        // Zero or negative limits fall back to 3.
        val sanitizedLimit = if (limit > 0) limit else DEFAULT_LIMIT
        while (true) {
            val current = gate.get()
            if (current.limit == sanitizedLimit) {
                return current
            }

            val replacement = Gate(sanitizedLimit)
            // On a lost race the loop rereads the winner's gate and reuses it if the limits match.
            if (gate.compareAndSet(current, replacement)) {
                return replacement
            }
        }
    }

    companion object {
        const val DEFAULT_LIMIT = 3

        val INSTANCE: LlmRequestLimiter = LlmRequestLimiter()
    }
}
