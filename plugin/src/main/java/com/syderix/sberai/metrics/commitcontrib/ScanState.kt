/*
 * Mutable scan bookkeeping; every field has a default, so a no-argument instance is empty.
 */
package com.syderix.sberai.metrics.commitcontrib

data class ScanState(
    val processedCommitHashes: MutableMap<String, Long> = mutableMapOf(),
    var firstActivatedAt: Long = 0,
    var lastRefSnapshot: Map<String, String> = emptyMap()
)
