/*
 * Snapshots, overrides and restores a project's coverage options. create records the replace
 * option and view-on-run flag in State and returns a closer that writes both back. configure
 * overwrites them with fixed values.
 */
package com.syderix.sberai.testgen.api.utils

import com.intellij.coverage.CoverageOptionsProvider
import com.intellij.openapi.project.Project

class FactoryImpl : CoverageConfigUtils.Factory {
    data class State(
        val optionToReplace: Int,
        val activateViewOnRun: Boolean,
    )

    override fun create(project: Project): AutoCloseable {
        val optionsProvider = CoverageOptionsProvider.getInstance(project)
        val state =
            State(
                optionToReplace = optionsProvider.getOptionToReplace(),
                activateViewOnRun = optionsProvider.activateViewOnRun(),
            )
        /**
         * Values come from create time, so closing undoes any later configure call. The provider
         * is fetched again on close.
         */
        return AutoCloseable {
            val restoreProvider = CoverageOptionsProvider.getInstance(project)
            restoreProvider.setOptionsToReplace(state.optionToReplace)
            restoreProvider.setActivateViewOnRun(state.activateViewOnRun)
        }
    }

    override fun configure(project: Project) {
        val optionsProvider = CoverageOptionsProvider.getInstance(project)
        optionsProvider.setOptionsToReplace(2)
        optionsProvider.setActivateViewOnRun(false)
    }
}
