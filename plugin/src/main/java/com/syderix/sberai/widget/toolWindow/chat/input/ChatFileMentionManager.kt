package com.syderix.sberai.widget.toolWindow.chat.input

import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.vfs.VirtualFile

/**
 * Keeps the files mentioned as `@name` in the chat input in step with the chat context: a
 * mention inserted here joins the context, and a mention erased from the text leaves it.
 */
class ChatFileMentionManager {
    lateinit var chatContextFileManager: ChatContextFileManager
        private set

    private var editor: Editor? = null
    private val mentions = LinkedHashSet<VirtualFile>()

    fun setChatContextFileManager(manager: ChatContextFileManager) {
        chatContextFileManager = manager
    }

    /** Watches the input [editor] for erased mentions. */
    fun initialize(editor: Editor) {
        this.editor = editor
        editor.document.addDocumentListener(object : DocumentListener {
            override fun documentChanged(event: DocumentEvent) {
                if (event.oldLength > 0) dropErased()
            }
        })
    }

    /** Writes `@name ` at the caret and adds the file to the context. */
    fun addFileMention(file: VirtualFile) {
        if (!chatContextFileManager.addFileMention(file)) return
        mentions.add(file)
        editor?.let { e -> write(e) { e.document.insertString(e.caretModel.offset, "@${file.name} ") } }
    }

    /** The file left the context (its chip was closed): its mention leaves the text. */
    fun removeFileMention(file: VirtualFile) {
        if (!mentions.remove(file)) return
        editor?.let { e -> write(e) { e.document.setText(e.document.text.replace("@${file.name} ", "").replace("@${file.name}", "")) } }
    }

    fun clear() {
        mentions.clear()
    }

    private fun write(editor: Editor, action: () -> Unit) = WriteCommandAction.runWriteCommandAction(editor.project) { action() }

    private fun dropErased() {
        val text = editor?.document?.text ?: return
        val erased = mentions.filter { "@${it.name}" !in text }
        if (erased.isEmpty()) return
        mentions.removeAll(erased.toSet())
        chatContextFileManager.setFileMentions(mentions.toSet())
    }
}
