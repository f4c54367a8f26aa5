/*
 * Turns one analyzed commit's per-source added and removed line counts into a telemetry payload
 * and sends it under a fixed event name, copying every field across unchanged.
 */
package com.syderix.sberai.metrics.commitcontrib

import com.syderix.sberai.service.logging.model.telemetry.CommitAiContributionPayload
import com.syderix.sberai.service.logging.send

/**
 * Fires one `git.commit.ai_contribution` telemetry event per analyzed commit.
 */
object CommitContributionTelemetry {
    /**
     * Sends on every call; nothing here records which hashes were already reported, so repeat
     * calls for one commit send repeat events.
     */
    fun fire(contribution: CommitAiContribution) {
        // Arguments are positional, so their order must match the payload constructor; swapped Int
        // counts would still compile but mislabel sources.
        send(
            "git.commit.ai_contribution",
            CommitAiContributionPayload(
                contribution.commitHash,
                contribution.totalAddedLines,
                contribution.inlineAddedLines,
                contribution.inlinePartialAddedLines,
                contribution.agentAddedLines,
                contribution.askAddedLines,
                contribution.inlineChatAddedLines,
                contribution.totalRemovedLines,
                contribution.inlineRemovedLines,
                contribution.inlinePartialRemovedLines,
                contribution.agentRemovedLines,
                contribution.askRemovedLines,
                contribution.inlineChatRemovedLines,
                contribution.analyzerVersion,
            ),
        )
    }
}
