/*
 * Tracks for each document whether it is open in at least one editor, using a user-data flag that
 * is set when an editor is created and cleared when its last editor is released.
 */
package com.syderix.sberai.metrics

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.event.EditorFactoryEvent
import com.intellij.openapi.editor.event.EditorFactoryListener
import com.intellij.openapi.util.Key

class EditorFactoryMetricListener : EditorFactoryListener {

    override fun editorCreated(event: EditorFactoryEvent) {
        val doc = event.editor.document
        DOC_KEY.set(doc, true)
    }

    override fun editorReleased(event: EditorFactoryEvent) {
        val doc = event.editor.document;
        // If other editors still show the same document, the flag stays true; it is cleared only
        // when the released editor is the last one.
        if (EditorFactory.getInstance().getEditors(doc).none { it != event.editor }) {
            DOC_KEY.set(doc, false)
        }
    }

    companion object {
        private val DOC_KEY: Key<Boolean> = Key.create("tellavan.EditorFactoryMetricListener.docKey")

        /**
         * A document that editorCreated never saw reads as false.
         */
        fun isInEditor(document: Document): Boolean = DOC_KEY.get(document) ?: false
    }
}
