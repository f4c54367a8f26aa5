package com.syderix.sberai.agent

/**
 * Shared formatting constants for history compaction.
 */
object CompactionConstants {
    /**
     * Assistant-turn ACK that follows the summary.
     */
    const val ACK: String = "Got it. Thanks for the additional context!"

    /**
     * Composes the summary turn: the compaction summary plus the mode reminder (when there is one).
     * A null [modeReminder] yields the bare summary.
     */
    fun composeSummaryTurn(summary: String, modeReminder: String?): String =
        if (modeReminder != null) "$summary\n\n$modeReminder" else summary
}
