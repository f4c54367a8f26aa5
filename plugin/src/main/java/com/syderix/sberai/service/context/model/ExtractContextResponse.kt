/*
 * Wraps a list of FileItem snippets and uses the default JSON naming.
 */
package com.syderix.sberai.service.context.model

data class ExtractContextResponse(
    val snippets: List<FileItem>
)
