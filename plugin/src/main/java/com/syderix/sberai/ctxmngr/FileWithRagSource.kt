package com.syderix.sberai.ctxmngr

import com.syderix.sberai.client.completion.model.FileItem

/**
 * Holder for a code snippet with its source.
 *
 */
data class FileWithRagSource(
    val file: FileItem,
    val ragSource: RagSource,
)
