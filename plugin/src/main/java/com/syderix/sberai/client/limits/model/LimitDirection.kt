package com.syderix.sberai.client.limits.model

/** Direction a limit counts traffic in. */
enum class LimitDirection {
    /**
     * Each metric pairs one of these with a period.
     */
    IN, OUT, TOTAL
}
