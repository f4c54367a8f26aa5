package com.syderix.sberai.widget.toolWindow.chat.input

import com.intellij.openapi.vfs.VirtualFile
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import javax.swing.text.JTextComponent

/**
 * Keeps the files mentioned as `@name` in the chat input in step with the chat context: a
 * mention inserted here joins the context, and a mention erased from the text leaves it.
 */
class ChatFileMentionManager {
    lateinit var chatContextFileManager: ChatContextFileManager
        private set

    private var input: JTextComponent? = null
    private val mentions = LinkedHashSet<VirtualFile>()

    fun setChatContextFileManager(manager: ChatContextFileManager) {
        chatContextFileManager = manager
    }

    /** Watches [input] for erased mentions. */
    fun initialize(input: JTextComponent) {
        this.input = input
        input.document.addDocumentListener(object : DocumentListener {
            override fun insertUpdate(e: DocumentEvent) = Unit
            override fun removeUpdate(e: DocumentEvent) = dropErased()
            override fun changedUpdate(e: DocumentEvent) = Unit
        })
    }

    /** Writes `@name ` at the caret and adds the file to the context. */
    fun addFileMention(file: VirtualFile) {
        if (!chatContextFileManager.addFileMention(file)) return
        mentions.add(file)
        input?.let { it.document.insertString(it.caretPosition, "@${file.name} ", null) }
    }

    /** The file left the context (its chip was closed): its mention leaves the text. */
    fun removeFileMention(file: VirtualFile) {
        if (!mentions.remove(file)) return
        input?.let { it.text = it.text.replace("@${file.name} ", "").replace("@${file.name}", "") }
    }

    fun clear() {
        mentions.clear()
    }

    private fun dropErased() {
        val text = input?.text ?: return
        val erased = mentions.filter { "@${it.name}" !in text }
        if (erased.isEmpty()) return
        mentions.removeAll(erased.toSet())
        chatContextFileManager.setFileMentions(mentions.toSet())
    }
}
