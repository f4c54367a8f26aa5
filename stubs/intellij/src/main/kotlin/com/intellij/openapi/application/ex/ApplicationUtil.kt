// Stand-in for the IntelliJ Platform.
package com.intellij.openapi.application.ex

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.progress.ProgressIndicator
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

object ApplicationUtil {
    /** Runs [callable] on a pooled thread and waits for it, throwing ProcessCanceledException once [indicator] is cancelled. */
    @JvmStatic
    fun <T> runWithCheckCanceled(callable: Callable<T>, indicator: ProgressIndicator?): T {
        // Without an indicator, the callable runs on the calling thread and cannot be cancelled.
        if (indicator == null) return callable.call()
        val future = ApplicationManager.getApplication().executeOnPooledThread(callable)
        while (true) {
            if (indicator.isCanceled) { future.cancel(true); throw ProcessCanceledException() }
            try {
                return future.get(10, TimeUnit.MILLISECONDS)
            } catch (_: TimeoutException) {
            } catch (e: ExecutionException) {
                // The callable's own exception is rethrown without its wrapper.
                throw e.cause ?: e
            }
        }
    }
}
