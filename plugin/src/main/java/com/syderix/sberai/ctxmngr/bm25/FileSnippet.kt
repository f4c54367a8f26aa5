package com.syderix.sberai.ctxmngr.bm25

import java.nio.file.Path

/**
 * Data class to represent a snippet from a file
 */
data class FileSnippet(
    val file: Path,
    val index: Int,
    val content: String,
    val termFreq: Map<String, Int>,
)
