package com.syderix.sberai.widget.toolWindow.chat.input

import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import java.util.concurrent.CancellationException
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * Shows a background progress while a resource attached to the chat loads; cancelling the
 * progress cancels the load.
 */
class DeferredResourceTask(project: Project, private val future: Future<*>, title: String) :
    Task.Backgroundable(project, title, true) {

    override fun run(indicator: ProgressIndicator) {
        indicator.isIndeterminate = true
        while (!future.isDone) {
            if (indicator.isCanceled) {
                future.cancel(true)
                return
            }
            try {
                future.get(100, TimeUnit.MILLISECONDS)
            } catch (_: TimeoutException) {
            } catch (_: CancellationException) {
                return
            } catch (_: Exception) {
                // A failed load shows up as a missing page when the message is sent.
                return
            }
        }
    }
}
