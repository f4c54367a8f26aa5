/*
 * Measures the change in line and branch coverage between two optional snapshots and orders deltas
 * by that change; a missing snapshot counts as zero coverage.
 */
package com.syderix.sberai.testgen.api.coverage

data class CoverageDelta(
    val previous: Coverage? = null,
    val current: Coverage? = null,
) : Comparable<CoverageDelta> {
    /**
     * A null snapshot yields 0.0, so a first measurement of 0.75 with no previous one gives a
     * delta of 0.75.
     */
    private val prevLc = previous?.lineCoverage.takeIf { it?.isFinite() == true } ?: 0.0
    private val curLc = current?.lineCoverage.takeIf { it?.isFinite() == true } ?: 0.0

    private val prevBc = previous?.branchCoverage.takeIf { it?.isFinite() == true } ?: 0.0
    private val curBc = current?.branchCoverage.takeIf { it?.isFinite() == true } ?: 0.0

    val lineCoverageDelta = curLc - prevLc
    val branchCoverageDelta = curBc - prevBc

    /** Line coverage gain first, branch coverage gain breaks ties. */
    override fun compareTo(other: CoverageDelta): Int =
        compareValuesBy(this, other, CoverageDelta::lineCoverageDelta, CoverageDelta::branchCoverageDelta)
}
