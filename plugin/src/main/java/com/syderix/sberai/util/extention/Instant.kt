/*
 * Measures the time passed from this instant until the current clock reading.
 */
package com.syderix.sberai.util.extention

import java.time.Duration
import java.time.Instant

fun Instant.elapsed(): Duration {
    val end = Instant.now()
    return Duration.between(this, end)
}
