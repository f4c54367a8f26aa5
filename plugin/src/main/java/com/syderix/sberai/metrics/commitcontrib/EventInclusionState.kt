package com.syderix.sberai.metrics.commitcontrib

/**
 * State of "this event is already fully covered by some seen commit".
 */
data class EventInclusionState(
    val version: Int = 1,
    val events: MutableMap<String, EventInclusionInfo> = mutableMapOf(),
) {
    /** True if the event is fully included by any commit marked as an ancestor in [ancestorCache]. */
    fun isExcluded(eventId: String, ancestorCache: Map<String, Boolean>): Boolean {
        val entry = events[eventId] ?: return false
        // A hash missing from ancestorCache counts as not an ancestor; only an explicit true
        // excludes the event.
        return entry.fullyIncludedByCommitHashes.any { ancestorCache[it] == true }
    }

    /** Records that [eventId] is fully included by [commitHash]. */
    fun markFullyIncluded(eventId: String, commitHash: String) {
        events.getOrPut(eventId) { EventInclusionInfo() }
            .fullyIncludedByCommitHashes += commitHash
    }

    /**
     * Drops events whose IDs are not in [activeEventIds].
     */
    fun prune(activeEventIds: Set<String>) {
        // Retaining on the keys view removes whole map entries, including their hash sets.
        events.keys.retainAll(activeEventIds)
    }
}
