// Stand-in for the IntelliJ Platform: per-project compiler workspace settings.
package com.intellij.compiler

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

class CompilerWorkspaceConfiguration {
    @JvmField var AUTO_SHOW_ERRORS_IN_EDITOR: Boolean = true

    companion object {
        @JvmStatic fun getInstance(project: Project): CompilerWorkspaceConfiguration = project.service()
    }
}
