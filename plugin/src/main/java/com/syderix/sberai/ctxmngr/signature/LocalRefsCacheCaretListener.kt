/*
 * Attaches a caret listener to each newly created editor that belongs to a project, and forwards
 * caret offsets to the warm-up service only once that service exists. On editor release, the
 * listener is removed and the service is told so it can cancel pending work for that editor.
 */
package com.syderix.sberai.ctxmngr.signature

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.event.CaretEvent
import com.intellij.openapi.editor.event.CaretListener
import com.intellij.openapi.editor.event.EditorFactoryEvent
import com.intellij.openapi.editor.event.EditorFactoryListener
import com.syderix.sberai.lifecycle.plugin.TellaVanPluginDisposable
import java.util.concurrent.ConcurrentHashMap

class LocalRefsCacheCaretListener : EditorFactoryListener {

    /**
     * Активные CaretListener по редакторам, чтобы снять их при закрытии редактора.
     */
    private val caretListeners = ConcurrentHashMap<Editor, CaretListener>()

    override fun editorCreated(event: EditorFactoryEvent) {
        val editor = event.editor
        // Editors without a project never get a listener, so editorReleased finds nothing to
        // remove for them.
        val project = editor.project ?: return

        val listener = object : CaretListener {
            override fun caretPositionChanged(e: CaretEvent) {
                // getServiceIfCreated does not instantiate the service, so caret moves are ignored
                // until it exists.
                val service = project.getServiceIfCreated(LocalRefsCacheWarmUpService::class.java)
                    ?: return
                service.onCaretPositionChanged(editor, e.caret?.offset ?: return)
            }
        }

        caretListeners[editor] = listener
        // The plugin-wide disposable also detaches the listener if the plugin is disposed before
        // the editor is released.
        editor.caretModel.addCaretListener(listener, TellaVanPluginDisposable.getInstance())
    }

    override fun editorReleased(event: EditorFactoryEvent) {
        val editor = event.editor
        val listener = caretListeners.remove(editor)
        if (listener != null) {
            editor.caretModel.removeCaretListener(listener)
        }

        // Notify service on editor close
        val project = editor.project
        if (project != null) {
            val service = project.getServiceIfCreated(LocalRefsCacheWarmUpService::class.java)
            // This cancels any warm-up task still pending for the editor.
            service?.onEditorReleased(editor)
        }
    }
}
