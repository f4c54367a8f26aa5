// Stand-in for the IntelliJ Platform: per-project coverage options.
package com.intellij.coverage

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

/**
 * Keeps its values only in memory, while the platform persists them with the project.
 */
class CoverageOptionsProvider {
    private var optionToReplace = 0
    private var activateViewOnRun = true

    fun getOptionToReplace(): Int = optionToReplace
    fun setOptionsToReplace(option: Int) { optionToReplace = option }
    fun activateViewOnRun(): Boolean = activateViewOnRun
    fun setActivateViewOnRun(value: Boolean) { activateViewOnRun = value }

    companion object {
        @JvmStatic fun getInstance(project: Project): CoverageOptionsProvider = project.service()
    }
}
