// Stand-in for the IntelliJ Platform: focus requests go straight to Swing.
package com.intellij.openapi.wm

import com.intellij.openapi.project.Project
import java.awt.Component
import java.awt.KeyboardFocusManager
import javax.swing.SwingUtilities

open class IdeFocusManager {
    val focusOwner: Component? get() = KeyboardFocusManager.getCurrentKeyboardFocusManager().focusOwner

    fun requestFocus(c: Component, forced: Boolean) { c.requestFocusInWindow() }
    /**
     * This only defers to the next event-loop turn; IntelliJ waits until pending focus requests
     * are done.
     */
    fun doWhenFocusSettlesDown(runnable: Runnable) = SwingUtilities.invokeLater(runnable)

    companion object {
        private val instance = IdeFocusManager()
        @JvmStatic fun getGlobalInstance(): IdeFocusManager = instance
        @JvmStatic fun getInstance(project: Project?): IdeFocusManager = instance
    }
}
