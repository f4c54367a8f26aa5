// Stand-in for the IntelliJ Platform: a text buffer that tells its listeners of each change.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.UserDataHolderBase
import java.util.concurrent.CopyOnWriteArrayList

/**
 * acceptSlashR is ignored, and '\r' is stored like any other character. IntelliJ's DocumentImpl
 * rejects '\r' unless acceptSlashR is true.
 */
open class DocumentImpl @JvmOverloads constructor(initial: CharSequence, acceptSlashR: Boolean = false) : UserDataHolderBase(), Document {
    private val buffer = StringBuilder(initial)
    private val listeners = CopyOnWriteArrayList<DocumentListener>()
    private var readOnly = false
    @Volatile private var stamp = 0L

    override val text: String get() = synchronized(buffer) { buffer.toString() }
    override fun getText(range: TextRange): String = synchronized(buffer) { buffer.substring(range.startOffset, range.endOffset) }
    override val immutableCharSequence: CharSequence get() = text
    override val textLength: Int get() = buffer.length
    override val lineCount: Int get() = synchronized(buffer) { buffer.count { it == '\n' } + 1 }
    override val modificationStamp: Long get() = stamp
    override val isWritable: Boolean get() = !readOnly
    override fun setReadOnly(isReadOnly: Boolean) { readOnly = isReadOnly }

    override fun getLineNumber(offset: Int): Int = synchronized(buffer) {
        var line = 0
        for (i in 0 until minOf(offset, buffer.length)) if (buffer[i] == '\n') line++
        line
    }

    override fun getLineStartOffset(line: Int): Int = synchronized(buffer) {
        if (line <= 0) return 0
        var seen = 0
        for (i in buffer.indices) if (buffer[i] == '\n' && ++seen == line) return i + 1
        buffer.length
    }

    override fun getLineEndOffset(line: Int): Int = synchronized(buffer) {
        val end = buffer.indexOf("\n", getLineStartOffset(line))
        if (end < 0) buffer.length else end
    }

    override fun insertString(offset: Int, s: CharSequence) = replaceString(offset, offset, s)
    override fun deleteString(startOffset: Int, endOffset: Int) = replaceString(startOffset, endOffset, "")
    override fun setText(text: CharSequence) = replaceString(0, textLength, text)

    /**
     * This stub needs no write action and ignores the read-only flag, so it edits a read-only
     * document as well. IntelliJ asserts write access and throws on a read-only document.
     */
    override fun replaceString(startOffset: Int, endOffset: Int, s: CharSequence) {
        val old = synchronized(buffer) { buffer.substring(startOffset, endOffset) }
        val event = DocumentEvent(this, startOffset, old, s.toString())
        listeners.forEach { it.beforeDocumentChange(event) }
        synchronized(buffer) { buffer.replace(startOffset, endOffset, s.toString()) }
        stamp++
        listeners.forEach { it.documentChanged(event) }
    }

    override fun addDocumentListener(listener: DocumentListener) { listeners.add(listener) }
    override fun addDocumentListener(listener: DocumentListener, parentDisposable: Disposable) {
        listeners.add(listener)
        Disposer.register(parentDisposable) { listeners.remove(listener) }
    }
    override fun removeDocumentListener(listener: DocumentListener) { listeners.remove(listener) }
}
