package com.syderix.sberai.agent.koog

/**
 * Provider that always yields `null`.
 */
internal object NullResultProvider : () -> Nothing? {
    /**
     * Typed Nothing? so it fits any provider whose result type is nullable.
     */
    override fun invoke(): Nothing? = null
}
