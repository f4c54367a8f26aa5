/*
 * Holds mutable settings with defaults: a polling interval, snippet counts, size limits, weight
 * thresholds and reindexing limits.
 */
package com.syderix.sberai.ctxmngr.utils

/**
 * Defaults as computed: 5 * 60 * 1000 is 300000 ms, or five minutes, and 2 * 1024L is 2048 bytes.
 */
data class ConfigFileHelper(
    var pollingIntervalMs: Int = 5 * 60 * 1000,
    var numSnippetsPerFile: Int = 3,
    var maxSnippetsSizeBytes: Long = 2 * 1024L,
    var openedTabsPriorityWeightBias: Double = 0.005,
    var minWeightThreshold: Double  = 0.0001,
    var maxSnippetsThreshold: Long = 10_000L,
    var maxFilesThreshold: Long = 1_000L,
    var maxLinesPerSnippetThreshold: Long = 40L,
    var minSizeDiffReindexingFileThreshold: Long = 20L,
    var maxSizeDiffReindexingFileThreshold: Long = 100L,
    var maxFilesReindexingFileThreshold: Long = 10L,
)
