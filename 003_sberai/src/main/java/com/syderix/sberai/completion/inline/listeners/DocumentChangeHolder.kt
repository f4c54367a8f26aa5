/*
 * Holds one application-wide mark telling document listeners whether a specific edit, identified
 * by document and modification stamp, must be ignored or must be processed. A caller sets the mark
 * before changing the document, and the listener later compares it with the document's current
 * stamp. Only one mark exists at a time, so each set call replaces the previous one, and clear
 * removes it.
 */
package com.syderix.sberai.completion.inline.listeners

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.editor.Document

@Service
class DocumentChangeHolder {
    private data class State(val document: Document, val stamp: Long, val ignore: Boolean)

    /**
     * Volatile so a mark written on one thread is visible to readers on another; null means no
     * mark, and both checks then return false.
     */
    @Volatile private var state: State? = null

    fun ignoreChangeFor(document: Document, modificationStamp: Long) {
        state = State(document, modificationStamp, true)
    }

    fun shouldIgnoreChange(document: Document, modificationStamp: Long): Boolean {
        val st = state ?: return false
        // The ignore flag must match as well, so a mark from doNotIgnoreChangeFor never satisfies
        // this check, and the reverse holds for shouldNotIgnoreChange.
        return st.document == document && st.stamp == modificationStamp && st.ignore
    }

    fun doNotIgnoreChangeFor(document: Document, modificationStamp: Long) {
        state = State(document, modificationStamp, false)
    }

    fun shouldNotIgnoreChange(document: Document, modificationStamp: Long): Boolean {
        val st = state ?: return false
        return st.document == document && st.stamp == modificationStamp && !st.ignore
    }

    fun clear() { state = null }

    companion object {
        fun getInstance(): DocumentChangeHolder =
            ApplicationManager.getApplication().getService(DocumentChangeHolder::class.java)
    }
}
