/*
 * Adds a SelectionCaretListener, built for the specific editor, to each editor's caret model when
 * the editor factory creates it. When the editor is released, it calls removeCaretListener with a
 * newly built SelectionCaretListener.
 */
package com.syderix.sberai.lifecycle

import com.intellij.openapi.editor.event.EditorFactoryEvent
import com.intellij.openapi.editor.event.EditorFactoryListener
import com.syderix.sberai.completion.inline.listeners.SelectionCaretListener

internal class TellaVanEditorListener : EditorFactoryListener {
    override fun editorCreated(event: EditorFactoryEvent) {
        val editor = event.editor
        editor.caretModel.addCaretListener(SelectionCaretListener(editor))
    }

    override fun editorReleased(event: EditorFactoryEvent) {
        val editor = event.editor
        editor.caretModel.removeCaretListener(SelectionCaretListener(editor))
    }
}
