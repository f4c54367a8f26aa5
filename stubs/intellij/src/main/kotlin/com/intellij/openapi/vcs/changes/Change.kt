// Stand-in for the IntelliJ Platform: a change of one file between two revisions.
package com.intellij.openapi.vcs.changes

import com.intellij.openapi.vcs.FilePath
import com.intellij.openapi.vcs.history.VcsRevisionNumber

interface ContentRevision {
    val content: String?
    val file: FilePath
    val revisionNumber: VcsRevisionNumber
}

/**
 * Accepts two null revisions, typed NEW; IntelliJ's constructor asserts one exists.
 */
open class Change(val beforeRevision: ContentRevision?, val afterRevision: ContentRevision?) {
    enum class Type { MODIFICATION, NEW, DELETED, MOVED }

    val type: Type
        get() = when {
            beforeRevision == null -> Type.NEW
            afterRevision == null -> Type.DELETED
            beforeRevision.file.path != afterRevision.file.path -> Type.MOVED
            else -> Type.MODIFICATION
        }
}
