// Stand-in for the IntelliJ Platform.
package com.intellij.ide.impl

import com.intellij.openapi.project.Project
import java.awt.Frame

object ProjectUtil {
    @JvmStatic
    fun focusProjectWindow(project: Project?, stealFocus: Boolean) {
        val frame = Frame.getFrames().firstOrNull { it.isVisible && project != null && it.title.contains(project.name) } ?: return
        frame.toFront()
        if (stealFocus) frame.requestFocus()
    }
}
