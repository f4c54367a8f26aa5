/*
 * Holds a message index, summary text, timestamp and optional mode reminder together.
 */
package com.syderix.sberai.agent

data class CompactionPoint(
    val messageIndex: Int,
    val summary: String,
    val timestamp: Long,
    val modeReminder: String? = null
)
