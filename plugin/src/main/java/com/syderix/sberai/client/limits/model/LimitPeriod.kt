package com.syderix.sberai.client.limits.model

/** Accounting period a limit resets on. */
enum class LimitPeriod {
    /**
     * DTU codes use DAY and MTU codes use MONTH.
     */
    DAY, MONTH
}
