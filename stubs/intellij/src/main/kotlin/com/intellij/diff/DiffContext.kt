// Stand-in for the IntelliJ Platform: where a diff viewer lives (project, focus).
package com.intellij.diff

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolderBase

abstract class DiffContext : UserDataHolderBase() {
    abstract fun getProject(): Project?
    abstract fun isWindowFocused(): Boolean
    abstract fun isFocusedInWindow(): Boolean
    abstract fun requestFocusInWindow()
}
