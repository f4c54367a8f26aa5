/*
 * Pairs a chunk of a file's text with its score.
 */
package com.syderix.sberai.ctxmngr.helper

import java.nio.file.Path

data class FileSnippet(
    val file: Path,
    val snippet: String,
    val score: Double,
)
