/*
 * Holds immutable character counts for each source, with their total, field-by-field addition, and
 * a subtraction that clamps every field at zero.
 */
package com.syderix.sberai.metrics

import kotlin.ranges.coerceAtLeast

data class Counters(
    val keyboard: Int = 0,
    val pasted: Int = 0,
    val tellaVan: Int = 0,
    val ide: Int = 0,
) {
    fun getTotal(): Int = keyboard + pasted + tellaVan + ide

    operator fun plus(b: Counters): Counters =
        copy(
            keyboard = keyboard + b.keyboard,
            pasted = pasted + b.pasted,
            tellaVan = tellaVan + b.tellaVan,
            ide = ide + b.ide
        )

    /**
     * Each field is clamped on its own, so {keyboard=5, pasted=1} minus {keyboard=2, pasted=4}
     * gives {keyboard=3, pasted=0}, with total 3 even though the two totals are equal.
     */
    operator fun minus(b: Counters): Counters =
        copy(
            keyboard = (keyboard - b.keyboard).coerceAtLeast(0),
            pasted = (pasted - b.pasted).coerceAtLeast(0),
            tellaVan = (tellaVan - b.tellaVan).coerceAtLeast(0),
            ide = (ide - b.ide).coerceAtLeast(0),
        )

    fun isEmpty(): Boolean = this.getTotal() == 0

    fun isNotEmpty(): Boolean = !isEmpty()

    companion object {
        val EMPTY: Counters = Counters()
    }

}
