// Stand-in for the IntelliJ Platform: the Build tool window.
package com.intellij.build

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowManager

class BuildContentManager(private val project: Project) {
    /**
     * Throws when no Build window is registered, whereas IntelliJ creates the window.
     */
    val orCreateToolWindow: ToolWindow
        get() = ToolWindowManager.getInstance(project).getToolWindow("Build") ?: error("No Build tool window in the stand-in")

    companion object {
        @JvmStatic fun getInstance(project: Project): BuildContentManager = project.service()
    }
}
