/*
 * Holds four counts and combines them field by field: plus adds each pair, minus subtracts but
 * clamps each field at zero, and total sums all four.
 */
package com.syderix.sberai.metrics

data class Counters(
    val keyboard: Int = 0,
    val pasted: Int = 0,
    val tellaVan: Int = 0,
    val ide: Int = 0,
) {
    val total: Int get() = keyboard + pasted + tellaVan + ide

    operator fun plus(b: Counters): Counters = copy(
        keyboard + b.keyboard,
        pasted + b.pasted,
        tellaVan + b.tellaVan,
        ide + b.ide
    )

    /**
     * Clamping means keyboard 3 minus keyboard 5 gives 0, not -2, so totals never go negative from
     * subtraction.
     */
    operator fun minus(b: Counters): Counters = copy(
        (keyboard - b.keyboard).coerceAtLeast(0),
        (pasted - b.pasted).coerceAtLeast(0),
        (tellaVan - b.tellaVan).coerceAtLeast(0),
        (ide - b.ide).coerceAtLeast(0),
    )

    val isEmpty get() = total == 0
    val isNotEmpty get() = !isEmpty

    companion object {
        val EMPTY = Counters()
    }
}
