package com.syderix.sberai.client.limits.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.databind.PropertyNamingStrategies
import com.fasterxml.jackson.databind.annotation.JsonNaming
import java.time.Instant

/** Raw limit entry from the response. */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy::class)
data class UserLimit(
    val metric: String? = null,
    val max: Long? = null,
    val current: Long? = null,
    val resetTimeUtc: Instant? = null,
    val model: String? = null,
) {

    /** Resolved metric, or null when the metric code is missing or unknown. */
    val kind: LimitMetric?
        get() = LimitMetric.of(metric)

    /** A usable limit carries both a positive `max` and a `current` usage value. */
    fun isUsable(): Boolean = (max ?: 0) > 0 && current != null

    /** Percentage of [max] used (0..100). Null when unusable. */
    fun usedPercent(): Int? {
        // Returns null under the same rules as isUsable: max must be positive and current present.
        val limit = max ?: return null
        if (limit <= 0) {
            return null
        }
        val used = current ?: return null
        // Clamping negative usage to 0 and overuse to max keeps the result within 0..100. For
        // example, max 1000 with current 1500 gives 100, and with current 1 gives (100 + 999) /
        // 1000 = 1.
        val clamped = used.coerceAtLeast(0).coerceAtMost(limit)
        // ceiling division keeps tiny non-zero usage rounded up to 1%
        return ((clamped * 100 + limit - 1) / limit).toInt().coerceIn(0, 100)
    }

    /** True when the limit is fully consumed. */
    fun isExhausted(): Boolean = (max ?: 0) > 0 && current != null && current >= max!!
}
