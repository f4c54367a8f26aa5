/*
 * Reads the pusher's directory flag to decide whether a file may be indexed for embeddings.
 */
@file:JvmName("PermittedContentPropertyPusherKt")

package com.syderix.sberai.context.embeddings.index

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.FilePropertyKey
import com.intellij.psi.FilePropertyKeyImpl

// Value 1 marks directories that belong to the project content
internal val KEY: FilePropertyKey<Int> =
    FilePropertyKeyImpl.createPersistentIntKey("TELLAVAN_INDEXABLE", "tellavan_indexable", 0)

fun isAllowedToIndex(fileOrDirectory: VirtualFile): Boolean {
    // A plain file is judged by its parent directory's flag.
    val directory = if (fileOrDirectory.isDirectory) fileOrDirectory else fileOrDirectory.parent
    // A missing value or the default 0 yields false.
    return KEY.getPersistentValue(directory)?.let { it == 1 } ?: false
}
