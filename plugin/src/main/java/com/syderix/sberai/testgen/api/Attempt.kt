/*
 * Pairs an input with its output and coverage change; ordering uses coverageDelta alone, ignoring
 * input and output.
 */
package com.syderix.sberai.testgen.api

import com.syderix.sberai.testgen.api.coverage.CoverageDelta

data class Attempt(
    val input: Input,
    val output: Output,
    val coverageDelta: CoverageDelta = CoverageDelta(),
) : Comparable<Attempt> {
    override fun compareTo(other: Attempt): Int {
        return compareBy(Attempt::coverageDelta).compare(this, other)
    }
}
