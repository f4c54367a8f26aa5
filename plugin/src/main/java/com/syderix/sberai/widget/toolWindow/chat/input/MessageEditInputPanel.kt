/*
 * Wires its own mention manager, context manager and completing text field, the same trio
 * ChatInputPanel uses, but without a mode switcher, history or send button. The stored file states
 * become attachments again, keeping only those backed by a project file. The key listener is
 * attached once the editor exists. On Enter, the trimmed text goes to onSend with the current
 * context entries.
 */
package com.syderix.sberai.widget.toolWindow.chat.input

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.util.EventDispatcher
import com.intellij.util.ui.components.BorderLayoutPanel
import com.syderix.sberai.agent.ContextFileState
import com.syderix.sberai.widget.toolWindow.chat.model.ChatMode
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent

/**
 * The input for editing a sent user message: the same completing editor as the chat input, filled
 * with the message and its files. Enter sends the edited text with its context, Escape gives up.
 */
class MessageEditInputPanel(
    project: Project,
    parentDisposable: Disposable,
    initialText: String,
    initialContextFiles: List<ContextFileState>,
    private val onSend: (String, List<ContextFile>) -> Unit,
    private val onEscape: () -> Unit,
    modeGetter: () -> ChatMode,
) : BorderLayoutPanel(), Disposable {
    private val mentions = ChatFileMentionManager()
    /**
     * initialIncludeCurrentFile is left at its default here, while the chat input sets it to true.
     */
    private val contextFileManager = ChatContextFileManager(project, mentions, modeGetter)
    private val inputListeners = EventDispatcher.create(ChatInputListener::class.java)
    /**
     * The highlighter is tied to this panel's lifetime rather than the parent's.
     */
    private val textField = ChatInputTextFieldWithCompletion(
        project, inputListeners, mentions, SkillNameHighlighter(project, this),
        ChatCompletionProvider(project, mentions, contextFileManager, modeGetter),
    )

    init {
        Disposer.register(parentDisposable, this)
        Disposer.register(this, contextFileManager)
        isOpaque = false
        // Entries that resolve to no project file, such as pages or the codebase entry, are
        // dropped.
        initialContextFiles.mapNotNull { (it.toContextFile(project) as? ContextFile.WithVirtualFile)?.file }
            .forEach { contextFileManager.addAttachment(it) }
        textField.setText(initialText)
        inputListeners.addListener(object : ChatInputListener {
            override fun onEditorAdded(editor: Editor) {
                editor.contentComponent.addKeyListener(object : KeyAdapter() {
                    override fun keyPressed(e: KeyEvent) {
                        when {
                            // Escape is consumed so the editor does not also act on it.
                            e.keyCode == KeyEvent.VK_ESCAPE -> { e.consume(); onEscape() }
                            // Shift+Enter is not matched and falls through to insert a line break.
                            e.keyCode == KeyEvent.VK_ENTER && !e.isShiftDown -> { e.consume(); send() }
                        }
                    }
                })
            }
        })
        addToCenter(textField)
    }

    fun getText(): String = textField.text

    fun requestFocusOnTextField() {
        textField.editor?.contentComponent?.requestFocusInWindow() ?: textField.requestFocusInWindow()
    }

    private fun send() {
        val text = getText().trim()
        // Blank text keeps the editor open and calls nothing.
        if (text.isNotEmpty()) onSend(text, contextFileManager.contextFiles.toList())
    }

    /**
     * Nothing to free here; the context manager is disposed through its registration in init.
     */
    override fun dispose() = Unit
}
