/*
 * Identifies a searchable item by name, optionally tied to a file that defaults to null.
 */
package com.syderix.sberai.context.embeddings.index

import com.intellij.openapi.vfs.VirtualFile

data class SearchableId(
    val name: String,
    val file: VirtualFile? = null
)
