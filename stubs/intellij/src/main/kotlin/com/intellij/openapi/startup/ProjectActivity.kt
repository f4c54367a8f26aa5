// Stand-in for the IntelliJ Platform.
package com.intellij.openapi.startup

import com.intellij.openapi.project.Project

interface ProjectActivity {
    suspend fun execute(project: Project): Unit?
}

interface StartupActivity {
    fun runActivity(project: Project)

    interface DumbAware : StartupActivity
    interface Background : StartupActivity
}
