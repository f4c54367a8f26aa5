// Stand-in for the IntelliJ Platform: the commit dialog as its actions see it.
package com.intellij.vcs.commit

import com.intellij.openapi.vcs.changes.Change

interface CommitWorkflowUi {
    /** The changes ticked for the commit. */
    fun getIncludedChanges(): List<Change>
}
