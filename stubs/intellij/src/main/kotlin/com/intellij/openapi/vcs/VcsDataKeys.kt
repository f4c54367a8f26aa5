// Stand-in for the IntelliJ Platform: data keys the commit dialog offers to its actions.
package com.intellij.openapi.vcs

import com.intellij.openapi.actionSystem.DataKey
import com.intellij.vcs.commit.CommitWorkflowUi

/** The commit message field, as the commit dialog's message actions receive it. */
interface CommitMessageI {
    fun setCommitMessage(currentDescription: String?)
}

object VcsDataKeys {
    @JvmField val COMMIT_MESSAGE_CONTROL: DataKey<CommitMessageI> = DataKey.create("Vcs.CommitMessage.Panel")
    @JvmField val COMMIT_WORKFLOW_UI: DataKey<CommitWorkflowUi> = DataKey.create("Vcs.CommitWorkflowUi")
}
