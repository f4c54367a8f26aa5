package com.syderix.sberai.agent.services

import com.syderix.sberai.util.ResolvedPath

/** Result of a file search operation with the list of files found and truncation indicator. */
data class FileSearchResult(
    /** List of resolved file paths matching the search criteria (may be empty if no matches) */
    val files: List<ResolvedPath>,
    /** Whether the result was truncated due to hitting the maximum file limit */
    val didHitLimit: Boolean
)
