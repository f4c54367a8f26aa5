/*
 * One AI edit to a file, with its added and removed lines and time.
 */
package com.syderix.sberai.metrics.commitcontrib

data class AiChangeEvent(
    val id: String,
    val timestamp: Long,
    val source: AiChangeSource,
    val gitRootPath: String,
    val filePath: String,
    val addedLines: List<String>,
    val removedLines: List<String> = emptyList(),
)
