package com.syderix.sberai.metrics.commitcontrib

/**
 * State entry: for one event id, the set of commit hashes that fully include that event.
 */
data class EventInclusionInfo(
    val fullyIncludedByCommitHashes: MutableSet<String> = mutableSetOf(),
)
