// Stand-in for the IntelliJ Platform: there is no indexing, so a project is always smart.
package com.intellij.openapi.project

import com.intellij.openapi.components.service
import com.intellij.openapi.util.Computable
import com.intellij.util.messages.Topic

open class DumbService(val project: Project) {
    /**
     * Always false in this stub, so the smart-mode helpers below run their argument at once and
     * without a read action, where the platform waits for indexing to end.
     */
    open val isDumb: Boolean get() = false

    fun runWhenSmart(runnable: Runnable) = runnable.run()
    fun runReadActionInSmartMode(runnable: Runnable) = runnable.run()
    fun <T> runReadActionInSmartMode(computable: Computable<T>): T = computable.compute()
    fun waitForSmartMode() {}
    fun smartInvokeLater(runnable: Runnable) = com.intellij.openapi.application.ApplicationManager.getApplication().invokeLater(runnable)

    interface DumbModeListener {
        fun enteredDumbMode() {}
        fun exitDumbMode() {}
    }

    companion object {
        @JvmField val DUMB_MODE: Topic<DumbModeListener> = Topic("dumb mode", DumbModeListener::class.java)
        @JvmStatic fun getInstance(project: Project): DumbService = project.service()
        @JvmStatic fun isDumb(project: Project): Boolean = getInstance(project).isDumb
        @JvmStatic fun isDumbAware(o: Any?): Boolean = o is DumbAware
    }
}

interface DumbAware

class IndexNotReadyException : RuntimeException("Indexes are not ready")

open class UnindexedFilesScannerExecutor(val project: Project) {
    val isRunning: kotlinx.coroutines.flow.StateFlow<Boolean> = kotlinx.coroutines.flow.MutableStateFlow(false)
    val hasQueuedTasks: Boolean get() = false
}
