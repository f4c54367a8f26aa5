/*
 * update and actionPerformed both read the project's CommitMessageGenerator, so one action toggles
 * between two roles. While the generator reports it is running, the label switches to the stop
 * text and a click cancels. Otherwise a click starts generation for the changes included in the
 * commit.
 */
package com.syderix.sberai.vcs

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.vcs.VcsDataKeys
import com.intellij.openapi.vcs.ui.CommitMessage
import com.syderix.sberai.widget.TellaVanBundle

/**
 * The commit dialog's message action: generates the commit message from the changes included in
 * the commit, or stops the generation that is running.
 */
class GenerateCommitMessageAction : DumbAwareAction() {
    /**
     * update reads UI data keys, so it runs on the event dispatch thread.
     */
    override fun getActionUpdateThread() = ActionUpdateThread.EDT

    override fun update(e: AnActionEvent) {
        val project = e.project
        // Visible only in a project's commit message control; the label below is set even when
        // hidden.
        e.presentation.isEnabledAndVisible = project != null && e.getData(VcsDataKeys.COMMIT_MESSAGE_CONTROL) is CommitMessage
        val running = project != null && CommitMessageGenerator.getInstance(project).isRunning
        e.presentation.text = TellaVanBundle.message(
            if (running) "action.TellaVanGenerateCommitMessage.stop.text" else "action.TellaVanGenerateCommitMessage.text"
        )
    }

    override fun actionPerformed(e: AnActionEvent) {
        val project = e.project ?: return
        val commitMessage = e.getData(VcsDataKeys.COMMIT_MESSAGE_CONTROL) as? CommitMessage ?: return
        val generator = CommitMessageGenerator.getInstance(project)
        if (generator.isRunning) {
            generator.cancel()
            return
        }
        // With no commit workflow UI an empty change list is passed.
        generator.generate(commitMessage, e.getData(VcsDataKeys.COMMIT_WORKFLOW_UI)?.getIncludedChanges().orEmpty())
    }
}
