/*
 * Supplies a diff context tied to an optional project that reports its window as focused, its
 * component as never focused, and ignores focus requests.
 */
package com.syderix.sberai.widget.toolWindow.agent.component.diff

import com.intellij.diff.DiffContext
import com.intellij.openapi.project.Project

class SimpleDiffContext(private val myProject: Project?) : DiffContext() {
    override fun getProject(): Project? {
        return myProject
    }

    override fun isFocusedInWindow(): Boolean {
        return false
    }

    override fun isWindowFocused(): Boolean {
        return true
    }

    override fun requestFocusInWindow() {}

}
