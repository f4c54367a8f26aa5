/*
 * Immutable bundle of tuning defaults, such as a polling interval of 300000 ms, snippet counts and
 * sizes, and weight thresholds.
 */
package com.syderix.sberai.ctxmngr.utils

data class ConfigFileHelper(
    val pollingIntervalMs: Long = 5 * 60 * 1000L,
    val numSnippetsPerFile: Int = 3,
    val openedTabsPriorityWeightBias: Double = 0.005,
    val minWeightThreshold: Double = 1e-4,
    val maxFilesThreshold: Int = 1000,
    val maxCharsPerSnippet: Int = 800,
    val minSizeDiffReindexingFileThreshold: Long = 20
)
