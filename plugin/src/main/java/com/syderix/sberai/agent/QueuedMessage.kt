package com.syderix.sberai.agent

/**
 * A message the user has typed but that hasn't been sent to the model yet.
 */
data class QueuedMessage(
    val id: String,
    val text: String,
    val files: List<ContextFileState> = emptyList(),
    val addedAt: Long = 0L,
)
