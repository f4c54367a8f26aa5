// Stand-in for the IntelliJ Platform: a document is a text buffer.
package com.intellij.openapi.editor

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.UserDataHolder

interface Document : UserDataHolder {
    val text: String
    fun getText(range: TextRange): String
    val immutableCharSequence: CharSequence
    val charsSequence: CharSequence get() = immutableCharSequence
    val textLength: Int
    val lineCount: Int
    val modificationStamp: Long
    val isInBulkUpdate: Boolean get() = false
    val isWritable: Boolean
    fun setReadOnly(isReadOnly: Boolean)
    fun getLineNumber(offset: Int): Int
    fun getLineStartOffset(line: Int): Int
    fun getLineEndOffset(line: Int): Int
    fun insertString(offset: Int, s: CharSequence)
    fun deleteString(startOffset: Int, endOffset: Int)
    fun replaceString(startOffset: Int, endOffset: Int, s: CharSequence)
    fun setText(text: CharSequence)
    fun addDocumentListener(listener: DocumentListener)
    fun addDocumentListener(listener: DocumentListener, parentDisposable: Disposable)
    fun removeDocumentListener(listener: DocumentListener)
    fun fireReadOnlyModificationAttempt() {}
    // No guarded blocks in the stand-in.
    fun getRangeGuard(start: Int, end: Int): RangeMarker? = null
    /**
     * Both do nothing in this stub, unlike the IntelliJ Platform, where they switch on and off the
     * check that edits stay out of guarded blocks.
     */
    fun startGuardedBlockChecking() {}
    fun stopGuardedBlockChecking() {}
}
