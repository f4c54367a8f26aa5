/*
 * Wraps a message edit input panel in a transparent panel so that a user message already in the
 * chat can be edited in place, using the given text, context files, send and escape callbacks and
 * a fixed chat mode. Callers read the current text through this wrapper and move focus to its text
 * area.
 */
package com.syderix.sberai.widget.toolWindow.agent.component.message

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.syderix.sberai.agent.ContextFileState
import com.syderix.sberai.widget.toolWindow.chat.input.ContextFile
import com.syderix.sberai.widget.toolWindow.chat.input.MessageEditInputPanel
import com.syderix.sberai.widget.toolWindow.chat.model.ChatMode
import java.awt.BorderLayout
import javax.swing.JPanel

internal class EditableUserMessageInput(
    project: Project,
    initialText: String,
    initialFiles: List<ContextFileState> = emptyList(),
    onSend: (String, List<ContextFile>) -> Unit,
    onEscape: () -> Unit,
    chatMode: ChatMode,
) : JPanel(BorderLayout()), Disposable {

    /**
     * Passes this wrapper as the parent disposable, and the mode getter always returns the chat
     * mode given at construction, even if the chat's mode changes later.
     */
    private val inputPanel = MessageEditInputPanel(
        project = project,
        parentDisposable = this,
        initialText = initialText,
        initialContextFiles = initialFiles,
        onSend = onSend,
        onEscape = onEscape,
        modeGetter = { chatMode }
    )

    init {
        isOpaque = false
        add(inputPanel, BorderLayout.CENTER)
    }

    fun getText(): String = inputPanel.getText()

    fun requestFocusOnTextArea() {
        inputPanel.requestFocusOnTextField()
    }

    /**
     * There is nothing to release here; the inner panel was given this wrapper as its parent
     * disposable.
     */
    override fun dispose() = Unit
}
