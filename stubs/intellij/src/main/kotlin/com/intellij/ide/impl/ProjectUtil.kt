// Stand-in for the IntelliJ Platform.
package com.intellij.ide.impl

import com.intellij.openapi.project.Project
import java.awt.Frame

object ProjectUtil {
    /** Opens a folder as a project and runs the plug-in's startup activities, as the IDE does. */
    @JvmStatic
    @JvmOverloads
    fun openOrImport(path: java.nio.file.Path, projectToClose: Project? = null, forceOpenInNewFrame: Boolean = false): Project? =
        if (java.nio.file.Files.isDirectory(path)) com.intellij.standin.Launcher.openProject(path) else null

    @JvmStatic
    fun focusProjectWindow(project: Project?, stealFocus: Boolean) {
        val frame = Frame.getFrames().firstOrNull { it.isVisible && project != null && it.title.contains(project.name) } ?: return
        frame.toFront()
        if (stealFocus) frame.requestFocus()
    }
}
