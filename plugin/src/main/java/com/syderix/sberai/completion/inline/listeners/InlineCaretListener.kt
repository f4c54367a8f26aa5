/*
 * Keeps the inline completion preview in step with caret moves in one editor. On creation the
 * listener attaches itself to the editor's caret model and registers as a child of the
 * CompletionPreviewProvider, so disposing the provider also runs dispose here and detaches it. On
 * each caret move it builds a completion context at the new offset and asks the editor's current
 * provider to repaint. If repaint returns null, the preview is cleared.
 */
package com.syderix.sberai.completion.inline.listeners

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.event.CaretEvent
import com.intellij.openapi.editor.event.CaretListener
import com.intellij.openapi.util.Disposer
import com.syderix.sberai.completion.CompletionContext
import com.syderix.sberai.completion.inline.CompletionPreviewProvider
import com.syderix.sberai.service.settings.AppSettingsState

class InlineCaretListener(
    private val completionPreviewProvider: CompletionPreviewProvider,
    private val settings: AppSettingsState = AppSettingsState.getInstance()
) : CaretListener, Disposable {
    init {
        completionPreviewProvider.editor.caretModel.addCaretListener(this)
        Disposer.register(completionPreviewProvider, this)
    }

    override fun caretPositionChanged(event: CaretEvent) {
        if (ApplicationManager.getApplication().isUnitTestMode) {
            return
        }
        val editor = event.editor
        val provider = CompletionPreviewProvider.getInstance(editor) ?: return
        val offset = event.caret!!.offset
        val context = CompletionContext.from(editor, offset, settings, null)

        if (provider.repaint(context, offset) != null) {
            return
        }

        provider.clear()
    }

    override fun dispose() {
        completionPreviewProvider.editor.caretModel.removeCaretListener(this)
    }
}
