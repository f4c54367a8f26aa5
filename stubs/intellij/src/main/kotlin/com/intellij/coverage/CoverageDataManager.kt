// Stand-in for the IntelliJ Platform: coverage results of the project; the stand-in runs no coverage, so there are none.
package com.intellij.coverage

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.rt.coverage.data.ProjectData

class CoverageSuitesBundle(private val data: ProjectData?) {
    fun getCoverageData(manager: CoverageDataManager): ProjectData? = data
}

class CoverageDataManager {
    val suites: Array<CoverageSuitesBundle> get() = emptyArray()

    companion object {
        @JvmStatic fun getInstance(project: Project): CoverageDataManager = project.service()
    }
}
