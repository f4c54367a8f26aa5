// Stand-in for the IntelliJ Platform.
package org.jetbrains.concurrency

import java.util.concurrent.CompletableFuture
import java.util.concurrent.Future

interface CancellablePromise<T> : Future<T> {
    fun cancel()
    fun onSuccess(handler: java.util.function.Consumer<in T>): CancellablePromise<T>
    fun onError(handler: java.util.function.Consumer<in Throwable>): CancellablePromise<T>
}

internal class FuturePromise<T>(private val future: CompletableFuture<T>) : CancellablePromise<T>, Future<T> by future {
    override fun cancel() { future.cancel(true) }
    override fun onSuccess(handler: java.util.function.Consumer<in T>) = apply { future.thenAccept(handler) }
    override fun onError(handler: java.util.function.Consumer<in Throwable>) = apply { future.exceptionally { handler.accept(it); null } }
}
