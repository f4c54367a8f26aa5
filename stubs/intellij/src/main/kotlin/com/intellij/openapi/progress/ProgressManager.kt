// Stand-in for the IntelliJ Platform: background tasks run on pooled threads with an indicator of their own.
package com.intellij.openapi.progress

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import javax.swing.SwingUtilities

open class ProgressManager {
    private val current = ThreadLocal<ProgressIndicator?>()

    val progressIndicator: ProgressIndicator? get() = current.get()

    fun <T> runProcess(action: () -> T, indicator: ProgressIndicator?): T {
        val previous = current.get()
        current.set(indicator)
        indicator?.start()
        try {
            return action()
        } finally {
            indicator?.stop()
            current.set(previous)
        }
    }

    fun runProcess(process: Runnable, indicator: ProgressIndicator?) = runProcess({ process.run() }, indicator)

    fun run(task: Task) {
        if (task is Task.Backgroundable) runInBackground(task) else runTask(task, EmptyProgressIndicator())
    }

    /**
     * Unlike the platform, which shows a modal progress dialog and returns false when the user
     * cancels, this stub runs the runnable on the calling thread, ignores title, canBeCanceled and
     * project, and always returns true.
     */
    fun runProcessWithProgressSynchronously(runnable: Runnable, title: String, canBeCanceled: Boolean, project: Project?): Boolean {
        runProcess(runnable, EmptyProgressIndicator())
        return true
    }

    private fun runInBackground(task: Task.Backgroundable) {
        val indicator = EmptyProgressIndicator()
        ApplicationManager.getApplication().executeOnPooledThread { runTask(task, indicator) }
    }

    private fun runTask(task: Task, indicator: ProgressIndicator) {
        var error: Throwable? = null
        try {
            runProcess({ task.run(indicator) }, indicator)
        } catch (e: Throwable) {
            error = e
        }
        val finish = Runnable {
            try {
                when {
                    error is ProcessCanceledException || indicator.isCanceled -> task.onCancel()
                    error != null -> task.onThrowable(error)
                    else -> task.onSuccess()
                }
            } finally {
                task.onFinished()
            }
        }
        if (ApplicationManager.getApplication().isHeadlessEnvironment) finish.run() else SwingUtilities.invokeLater(finish)
    }

    companion object {
        private val instance = ProgressManager()
        @JvmStatic fun getInstance(): ProgressManager = instance
        @JvmStatic fun checkCanceled() { instance.progressIndicator?.checkCanceled() }
        @JvmStatic fun progress(text: String) { instance.progressIndicator?.text = text }
        internal val log = Logger.getInstance(ProgressManager::class.java)
    }
}

abstract class Task(val project: Project?, var title: String, val isCancellable: Boolean = true) {
    abstract fun run(indicator: ProgressIndicator)
    open fun onSuccess() {}
    open fun onCancel() {}
    open fun onThrowable(error: Throwable) { ProgressManager.log.error("Task '$title' failed", error) }
    open fun onFinished() {}
    open fun queue() = ProgressManager.getInstance().run(this)

    abstract class Backgroundable @JvmOverloads constructor(project: Project?, title: String, canBeCancelled: Boolean = true) :
        Task(project, title, canBeCancelled)

    abstract class Modal(project: Project?, title: String, canBeCancelled: Boolean) : Task(project, title, canBeCancelled)
}
