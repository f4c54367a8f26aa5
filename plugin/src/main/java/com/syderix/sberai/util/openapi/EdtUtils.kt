/*
 * Runs a closure on the event dispatch thread and hands its result or failure back through a
 * future.
 */
package com.syderix.sberai.util.openapi

import com.intellij.openapi.application.ApplicationManager
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Future

/**
 * Исполняет код в потоке EDT.
 * @see ApplicationManager.getApplication
 */
object EdtUtils {
	fun <V> invoke(closure: () -> V): Future<V> {
		val completableFuture = CompletableFuture<V>()
		// invokeAndWait blocks the caller, so the returned future is already complete. get in
		// compute rethrows a closure failure wrapped in ExecutionException.
		ApplicationManager.getApplication().invokeAndWait {
			try {
				completableFuture.complete(closure())
			} catch (e: Throwable) {
				completableFuture.completeExceptionally(e)
			}
		}
		return completableFuture
	}

	fun <V> compute(closure: () -> V): V {
		return invoke(closure).get()
	}
}
