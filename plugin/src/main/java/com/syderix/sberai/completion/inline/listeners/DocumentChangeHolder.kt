/*
 * Keeps one application-wide marker saying whether change listeners should ignore, or explicitly
 * not ignore, a given document at a given modification stamp. Each set call replaces the previous
 * marker, so only the latest document and stamp pair is remembered until clear drops it.
 */
package com.syderix.sberai.completion.inline.listeners

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.editor.Document

@Service
class DocumentChangeHolder {
    /**
     * Volatile so a marker written on one thread is seen by checks on another.
     */
    @Volatile
    private var state: State? = null
    fun ignoreChangeFor(document: Document, modificationStamp: Long) {
        state = State(document, modificationStamp, true)
    }

    fun shouldIgnoreChange(document: Document, modificationStamp: Long): Boolean {
        // With no marker, both queries answer false.
        val currentState = state ?: return false
        // After ignoreChangeFor(d, 5), this returns true for (d, 5), but false for (d, 6), and
        // shouldNotIgnoreChange(d, 5) returns false.
        return currentState.document == document && currentState.stamp == modificationStamp && currentState.ignore
    }

    fun doNotIgnoreChangeFor(document: Document, modificationStamp: Long) {
        state = State(document, modificationStamp, false)
    }

    fun shouldNotIgnoreChange(document: Document, modificationStamp: Long): Boolean {
        val currentState = state ?: return false
        return currentState.document == document && currentState.stamp == modificationStamp && !currentState.ignore
    }

    fun clear() {
        state = null
    }

    companion object {
        fun getInstance(): DocumentChangeHolder = ApplicationManager.getApplication().getService(DocumentChangeHolder::class.java)
    }

    private data class State(
        val document: Document,
        val stamp: Long,
        val ignore: Boolean,
    )
}
