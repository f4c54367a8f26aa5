// Stand-in for the IntelliJ Platform: the IDE waits until the work that configures an opened project
// has finished; here, that is the background work the project's opening started on the application's
// pooled threads (as the plug-ins' startup activities do), once it has settled.
package com.intellij.platform.backend.observation

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.util.concurrency.AppExecutorUtil
import kotlinx.coroutines.delay

object Observation {
    /** Returns once no pooled work has run for a moment (at most a minute on); true if it had to wait. */
    suspend fun awaitConfiguration(project: Project, messageCallback: ((String) -> Unit)? = null): Boolean {
        var waited = false
        var quiet = 0
        val end = System.currentTimeMillis() + 60_000
        while (quiet < 3 && System.currentTimeMillis() < end) {
            if (AppExecutorUtil.isBusy || ApplicationManager.getApplication().isPoolBusy) { waited = true; quiet = 0 } else quiet++
            delay(100)
        }
        return waited
    }
}
