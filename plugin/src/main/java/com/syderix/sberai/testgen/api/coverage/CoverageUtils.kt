/*
 * Reads the IDE's collected coverage data and tallies it into a Coverage for one class, found by
 * its qualified name. collect walks the project's coverage suites in order, stops at the first
 * suite whose data contains the class, and counts that class's lines by status plus their branch
 * totals.
 */
package com.syderix.sberai.testgen.api.coverage

import com.intellij.coverage.CoverageDataManager
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.rt.coverage.data.ClassData
import com.intellij.rt.coverage.data.LineData
import com.intellij.rt.coverage.data.ProjectData

object CoverageUtils {
    private fun isGeneratedDefaultConstructor(clazz: PsiElement?, nameAndSig: String?): Boolean {
        return clazz != null && "<init>()V" == nameAndSig
    }

    fun collect(project: Project, element: PsiElement, qualifiedName: String): Coverage? {
        val coverageDataManager = CoverageDataManager.getInstance(project)
        // Returns from the first matching suite, so counts from later suites are never merged in.
        for (suite in coverageDataManager.suites) {
            val coverageData: ProjectData? = suite.getCoverageData(coverageDataManager)
            if (coverageData != null) {
                val classData: ClassData? = coverageData.getClassData(qualifiedName)
                if (classData != null) {
                    var fcl = 0
                    var pcl = 0
                    var tlc = 0
                    var tbc = 0
                    var cbc = 0

                    // Entries that are not LineData, including null slots, are skipped and do not
                    // add to the total.
                    classData.lines?.forEach { l ->
                        if (l is LineData) {
                            // Status 1 counts as partial and 2 as full; any other status adds only
                            // to the total line count.
                            when (l.status) {
                                1 -> pcl++ // partially covered
                                2 -> fcl++ // fully covered
                            }
                            tlc++
                            l.branchData?.let {
                                tbc += it.totalBranches
                                cbc += it.coveredBranches
                            }
                        }
                    }

                    return Coverage(fcl, pcl, tlc, tbc, cbc)
                }
            }
        }

        // Null when no suite has data for the name.
        return null
    }
}
