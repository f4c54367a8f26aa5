/*
 * Holds line and branch hit counts for one class and derives ratio-based coverage from them;
 * comparisons rank line coverage ahead of branch coverage.
 */
package com.syderix.sberai.testgen.api.coverage

import kotlin.comparisons.compareValuesBy

data class Coverage(
    val fullyCoveredLineCount: Int = 0,
    val partiallyCoveredLineCount: Int = 0,
    val totalLineCount: Int = 0,
    val totalBranchCount: Int = 0,
    val coveredBranchCount: Int = 0,
) : Comparable<Coverage> {
    /**
     * Only fully covered lines count here, so 3 of 4 lines gives 0.75; a zero total yields NaN or
     * infinity.
     */
    val rawLineCoverage: Double = fullyCoveredLineCount.toDouble() / totalLineCount.toDouble()
    val rawBranchCoverage: Double = coveredBranchCount.toDouble() / totalBranchCount.toDouble()
    /**
     * Non-finite raw ratios fall back to 0.0, so a class with no lines or no branches reports and
     * compares as 0.0.
     */
    val lineCoverage: Double = rawLineCoverage.takeIf { it.isFinite() } ?: 0.0
    val branchCoverage: Double = rawBranchCoverage.takeIf { it.isFinite() } ?: 0.0

    override fun compareTo(other: Coverage): Int {
        return compareValuesBy(this, other, Coverage::lineCoverage, Coverage::branchCoverage)
    }

    override fun toString(): String {
        return buildString {
            append("Coverage(")
            append("${fullyCoveredLineCount}/${partiallyCoveredLineCount}/${totalLineCount}, ")
            append("${coveredBranchCount}/${totalBranchCount}, ")
            append("${lineCoverage}, ")
            append("${branchCoverage})")
        }
    }
}
