// Stand-in for the IntelliJ Platform: the commit message field of the commit dialog.
package com.intellij.openapi.vcs.ui

import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.CommitMessageI
import com.intellij.ui.EditorTextField
import java.awt.BorderLayout
import javax.swing.JPanel

open class CommitMessage(project: Project) : JPanel(BorderLayout()), CommitMessageI {
    val editorField: EditorTextField = EditorTextField("", project, null)
    val comment: String get() = editorField.text

    init {
        add(editorField, BorderLayout.CENTER)
    }

    override fun setCommitMessage(currentDescription: String?) {
        editorField.text = currentDescription ?: ""
    }
}
