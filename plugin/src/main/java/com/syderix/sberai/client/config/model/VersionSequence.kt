package com.syderix.sberai.client.config.model

import java.util.concurrent.atomic.AtomicLong

/** Global monotonic version allocator. */
object VersionSequence {
    /**
     * Starts at 0, so the first next() returns 1; increments are atomic across threads.
     */
    private val VERSION = AtomicLong()

    /** Returns the next version. */
    fun next(): Long = VERSION.incrementAndGet()
}
