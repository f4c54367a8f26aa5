/*
 * Changes the project's coverage options when the coverage plugin is present and can restore their
 * earlier values.
 */
package com.syderix.sberai.testgen.api.utils

import com.intellij.coverage.CoverageOptionsProvider
import com.intellij.openapi.project.Project

class FactoryImpl : CoverageConfigUtils.Factory {

    data class State(val optionToReplace: Int, val activateViewOnRun: Boolean)

    /**
     * Snapshots both options now and writes them back on close, so create must run before
     * configure and the handle is closed afterwards.
     */
    override fun create(project: Project): AutoCloseable {
        val coverageOpt = CoverageOptionsProvider.getInstance(project)
        val currentState = State(coverageOpt.optionToReplace, coverageOpt.activateViewOnRun())
        return AutoCloseable {
            val provider = CoverageOptionsProvider.getInstance(project)
            provider.setOptionsToReplace(currentState.optionToReplace)
            provider.setActivateViewOnRun(currentState.activateViewOnRun)
        }
    }

    override fun configure(project: Project) {
        val provider = CoverageOptionsProvider.getInstance(project)
        // These values replace what create snapshotted.
        provider.setOptionsToReplace(2)
        provider.setActivateViewOnRun(false)
    }
}
