/*
 * Runs a task on the IDE's pooled executor and exposes its outcome as a CompletableFuture. Failed
 * attempts are retried after a fixed delay on the scheduled executor. submit creates the future
 * and starts the first attempt, and tryFetch either completes it or reschedules itself with a
 * higher count.
 */
package com.syderix.sberai.util

import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.concurrency.AppExecutorUtil
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

object Fetcher {
    private val logger = Logger.getInstance(Fetcher::class.java)

    private fun <V> tryFetch(
        worker: () -> V,
        future: CompletableFuture<V>,
        delay: Long,
        timeUnits: TimeUnit,
        maxRetries: Int = 3,
        retryCount: Int = 0
    ) {
        try {
            // A cancelled future skips the worker, but cancelling does not stop an attempt that is
            // already running.
            if (!future.isCancelled) {
                future.complete(worker())
            }
        } catch (e: InterruptedException) {
            // Restores the interrupt flag, and interruption is not retried.
            Thread.currentThread().interrupt()
            logger.warn("Interrupted!")
            future.completeExceptionally(e)
        } catch (e: Throwable) {
            // With maxRetries 3, the worker runs at most four times, retryCount 0 through 3.
            if (!future.isCancelled && retryCount < maxRetries) {
                logger.warn("Failed to fetch, retrying...", e)
                // Waiting on the scheduler means no pool thread is blocked during the delay.
                AppExecutorUtil.getAppScheduledExecutorService().schedule({
                    tryFetch(worker, future, delay, timeUnits, maxRetries, retryCount + 1)
                }, delay, timeUnits)
            } else {
                logger.warn("Max retries exceeded, giving up...", e)
                future.completeExceptionally(e)
            }
        }
    }

    fun <V> submit(worker: () -> V, delay: Long, timeUnits: TimeUnit): CompletableFuture<V> {
        val future = CompletableFuture<V>()
        AppExecutorUtil.getAppExecutorService().submit {
            // Worker exceptions never reach the caller directly; they arrive only through the
            // future.
            tryFetch(worker, future, delay, timeUnits)
        }
        return future
    }
}
