/*
 * Ties each API metric code to an accounting period and a traffic direction. DTU codes are daily,
 * MTU codes are monthly, and the suffix picks the direction. of() matches codes
 * case-insensitively, so "dtu_in" gives DTU_IN, while a null or unknown code gives null.
 */
package com.syderix.sberai.client.limits.model

/** Metric named in the limits response. */
enum class LimitMetric(
    val code: String,
    val period: LimitPeriod,
    val direction: LimitDirection,
) {
    DTU_TOTAL("DTU_TOTAL", LimitPeriod.DAY, LimitDirection.TOTAL),
    DTU_IN("DTU_IN", LimitPeriod.DAY, LimitDirection.IN),
    DTU_OUT("DTU_OUT", LimitPeriod.DAY, LimitDirection.OUT),
    MTU_TOTAL("MTU_TOTAL", LimitPeriod.MONTH, LimitDirection.TOTAL),
    MTU_IN("MTU_IN", LimitPeriod.MONTH, LimitDirection.IN),
    MTU_OUT("MTU_OUT", LimitPeriod.MONTH, LimitDirection.OUT);

    companion object {
        /** Case-insensitive lookup by API code. */
        fun of(code: String?): LimitMetric? = code?.let { entries.firstOrNull { e -> e.code.equals(it, true) } }
    }
}
