package com.syderix.sberai.agent.settings

import java.util.concurrent.atomic.AtomicInteger

/** Tracks whether the agent is currently running under auto-approve. */
internal object AutoApprover {
    // Number of in-flight `withAutoApprove` calls; auto-approve stays enabled while it is positive,
    // so overlapping calls keep it on until the last one completes.
    private val autoApproveCount = AtomicInteger()

    /**
     * The object is process-wide, so this reflects any caller, not one project.
     */
    fun isAutoApproveEnabled(): Boolean {
        return autoApproveCount.get() > 0
    }

    /** Enables auto-approve for the duration of [action]. */
    suspend fun <T> withAutoApprove(action: suspend () -> T): T {
        // The increment comes before the try so the finally always pairs it, even if the action
        // throws or is cancelled.
        autoApproveCount.incrementAndGet()
        try {
            return action()
        } finally {
            autoApproveCount.decrementAndGet()
        }
    }
}
