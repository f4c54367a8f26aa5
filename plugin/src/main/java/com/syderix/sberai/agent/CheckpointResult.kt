package com.syderix.sberai.agent

/**
 * Result of returning to a checkpoint.
 */
data class CheckpointResult(
    val userMessageText: String,
    val fileReverts: List<FileRevert>
)
