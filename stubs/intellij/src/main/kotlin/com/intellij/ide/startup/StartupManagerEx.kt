// Stand-in for the IntelliJ Platform: a project opened by the stand-in has finished starting, so
// post-startup activities run at once.
package com.intellij.ide.startup

import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.StartupActivity

open class StartupManagerEx(private val project: Project) {
    fun registerPostStartupActivity(runnable: Runnable) {
        if (runnable is StartupActivity) runnable.runActivity(project)
        runnable.run()
    }

    fun runAfterOpened(runnable: Runnable) = runnable.run()
    fun postStartupActivityPassed(): Boolean = true

    companion object {
        @JvmStatic fun getInstance(project: Project): StartupManagerEx = project.getService(StartupManagerEx::class.java)
    }
}
