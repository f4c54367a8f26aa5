/*
 * Shows a non-cancellable, indeterminate background progress indicator until the given future
 * completes; InlineCompletionHandler queues it only when its completion result is still missing
 * after the delay.
 */
package com.syderix.sberai.completion.inline

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import java.util.concurrent.CompletableFuture

/**
 * Фоновая задача, показывающая индикатор прогресса до получения результата.
 *
 * @param futureResult Ожидаемый результат выполнения запроса.
 * @param project Связанный проект.
 */
class SuggestingTask(
    private val futureResult: CompletableFuture<*>,
    project: Project?
) : Task.Backgroundable(project, "TellaVan Suggesting...", false) {

    override fun run(indicator: ProgressIndicator) {
        indicator.isIndeterminate = true
        try {
            // Blocks this background thread until the result arrives, so the indicator disappears
            // exactly when it completes; an exceptional completion lands in the catch blocks and
            // is only logged.
            futureResult.get()
        } catch (e: InterruptedException) {
            logger.warn("Progress indicator interrupted: ${e.stackTraceToString()}")
        } catch (e: Throwable) {
            logger.info("Progress indicator failed: ${e.stackTraceToString()}")
        }
    }

    companion object {
        /**
         * Logs under the InlineCompletionHandler category, so these messages appear alongside that
         * handler's output.
         */
        private val logger = Logger.getInstance(InlineCompletionHandler::class.java)
    }
}
