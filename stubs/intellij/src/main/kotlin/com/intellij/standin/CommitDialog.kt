// Stand-in for the IntelliJ Platform: the commit dialog: the changes staged in a git repository, the
// commit message field with the message actions plug-ins add to "Vcs.MessageActionGroup", and Commit.
package com.intellij.standin

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.VcsDataKeys
import com.intellij.openapi.vcs.changes.Change
import com.intellij.openapi.vcs.ui.CommitMessage
import com.intellij.vcs.commit.CommitWorkflowUi
import git4idea.repo.GitRepository
import git4idea.repo.GitRepositoryManager
import java.awt.BorderLayout
import javax.swing.JButton
import javax.swing.JDialog
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JToolBar

class CommitDialog(val project: Project, private val repository: GitRepository) : CommitWorkflowUi {
    val commitMessage = CommitMessage(project)

    val dataContext = DataContext { id ->
        when (id) {
            CommonDataKeys.PROJECT.name -> project
            VcsDataKeys.COMMIT_MESSAGE_CONTROL.name -> commitMessage
            VcsDataKeys.COMMIT_WORKFLOW_UI.name -> this
            else -> null
        }
    }

    /** The actions declared with `<add-to-group group-id="Vcs.MessageActionGroup"/>`. */
    val messageActions: List<AnAction>
        get() = ActionManager.getInstance().let { m -> m.idsInGroup(MESSAGE_GROUP).map(m::getAction) }

    override fun getIncludedChanges(): List<Change> = repository.stagedChanges()

    /** Runs a message action as its toolbar button does. */
    fun perform(action: AnAction) = UiData.perform(action, dataContext, MESSAGE_GROUP)

    /** Commits the staged changes with the field's message; returns the commit hash. */
    fun commit(): String = repository.commit(commitMessage.comment)

    fun show() {
        val dialog = JDialog(null as java.awt.Frame?, "Commit to ${repository.root.name}", false)
        val toolbar = JToolBar().apply {
            isFloatable = false
            for (action in messageActions) add(JButton(action.templatePresentation.text ?: "", action.templatePresentation.icon).apply {
                addActionListener { perform(action) }
            })
        }
        val changes = JList(getIncludedChanges().map { (it.afterRevision ?: it.beforeRevision)!!.file.path }.toTypedArray())
        dialog.contentPane.add(JScrollPane(changes), BorderLayout.CENTER)
        dialog.contentPane.add(JPanel(BorderLayout()).apply {
            add(toolbar, BorderLayout.NORTH)
            add(commitMessage, BorderLayout.CENTER)
            add(JButton("Commit").apply { addActionListener { commit(); dialog.dispose() } }, BorderLayout.SOUTH)
        }, BorderLayout.SOUTH)
        dialog.setSize(700, 500)
        dialog.isVisible = true
    }

    companion object {
        const val MESSAGE_GROUP = "Vcs.MessageActionGroup"

        /** The dialog for the project's first git repository, if it has one. */
        fun forProject(project: Project): CommitDialog? =
            GitRepositoryManager.getInstance(project).repositories.firstOrNull()?.let { CommitDialog(project, it) }
    }
}
