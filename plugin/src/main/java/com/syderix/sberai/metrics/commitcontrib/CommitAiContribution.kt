package com.syderix.sberai.metrics.commitcontrib

/**
 * Per-commit AI contribution result: added and removed line counts by source.
 */
data class CommitAiContribution(
    val commitHash: String,
    val totalAddedLines: Int,
    val inlineAddedLines: Int,
    val inlinePartialAddedLines: Int,
    val agentAddedLines: Int,
    val askAddedLines: Int,
    val inlineChatAddedLines: Int,
    val totalRemovedLines: Int,
    val inlineRemovedLines: Int,
    val inlinePartialRemovedLines: Int,
    val agentRemovedLines: Int,
    val askRemovedLines: Int,
    val inlineChatRemovedLines: Int,
    val analyzerVersion: Int,
)
