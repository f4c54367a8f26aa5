/*
 * Maps non-finite doubles to zero: NaN and ±Infinity fail the abs check and give 0.0.
 */
package com.syderix.sberai.util.number

import kotlin.math.abs

object NumberUtils {
	fun nan2zero(value: Double): Double {
		return if (abs(value) <= Double.MAX_VALUE) value else 0.0
	}
}
