/*
 * Holds one file's path and its word counts, which become one matrix row.
 */
package com.syderix.sberai.ctxmngr.bm25

import java.nio.file.Path

data class PreparedSimilarityItem(
    val filename: Path,
    val wordsCounter: Map<String, Int>,
)
