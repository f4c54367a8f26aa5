// Stand-in for the IntelliJ Platform: read and write actions run directly on the calling thread;
// a non-blocking read action runs on the given executor.
package com.intellij.openapi.application

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.ThrowableComputable
import com.intellij.util.ThrowableRunnable
import java.util.concurrent.Callable
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executor
import java.util.function.BooleanSupplier
import java.util.function.Consumer
import javax.swing.SwingUtilities
import org.jetbrains.concurrency.CancellablePromise
import org.jetbrains.concurrency.FuturePromise

object ReadAction {
    @JvmStatic fun <E : Throwable> run(action: ThrowableRunnable<E>) = action.run()
    @JvmStatic fun <T, E : Throwable> compute(action: ThrowableComputable<T, E>): T = action.compute()
    @JvmStatic fun <T> nonBlocking(task: Callable<T>): NonBlockingReadAction<T> = NonBlockingReadAction(task)
}

object WriteAction {
    @JvmStatic fun <E : Throwable> run(action: ThrowableRunnable<E>) = action.run()
    @JvmStatic fun <T, E : Throwable> compute(action: ThrowableComputable<T, E>): T = action.compute()
    @JvmStatic fun <E : Throwable> runAndWait(action: ThrowableRunnable<E>) = computeAndWait<Unit, E> { action.run() }

    @JvmStatic
    fun <T, E : Throwable> computeAndWait(action: ThrowableComputable<T, E>): T {
        if (SwingUtilities.isEventDispatchThread()) return action.compute()
        var result: Result<T>? = null
        SwingUtilities.invokeAndWait { result = runCatching { action.compute() } }
        return result!!.getOrThrow()
    }
}

class NonBlockingReadAction<T> internal constructor(private val task: Callable<T>) {
    private val expired = mutableListOf<BooleanSupplier>()
    private var uiFinish: Consumer<in T>? = null

    /**
     * These three do nothing here, while IntelliJ waits for smart mode and committed documents and
     * cancels earlier equal submissions.
     */
    fun inSmartMode(project: Project): NonBlockingReadAction<T> = this
    fun withDocumentsCommitted(project: Project): NonBlockingReadAction<T> = this
    fun coalesceBy(vararg equality: Any): NonBlockingReadAction<T> = this
    fun expireWhen(condition: BooleanSupplier): NonBlockingReadAction<T> = apply { expired.add(condition) }
    fun expireWith(parent: Disposable): NonBlockingReadAction<T> = apply { expired.add { Disposer.isDisposed(parent) } }
    /**
     * The modality is ignored, so the consumer runs through invokeLater whatever dialogs are open.
     */
    fun finishOnUiThread(modality: ModalityState, consumer: Consumer<in T>): NonBlockingReadAction<T> = apply { uiFinish = consumer }

    private fun isExpired() = expired.any { it.asBoolean }

    fun executeSynchronously(): T = task.call()

    fun submit(executor: Executor): CancellablePromise<T> {
        val future = CompletableFuture<T>()
        executor.execute {
            if (future.isDone) return@execute
            try {
                if (isExpired()) { future.cancel(false); return@execute }
                val value = task.call()
                val finish = uiFinish
                if (finish == null) future.complete(value)
                else SwingUtilities.invokeLater {
                    if (future.isDone) return@invokeLater
                    if (isExpired()) future.cancel(false)
                    else runCatching { finish.accept(value) }.onSuccess { future.complete(value) }.onFailure { future.completeExceptionally(it) }
                }
            } catch (e: Throwable) {
                future.completeExceptionally(e)
            }
        }
        return FuturePromise(future)
    }
}
