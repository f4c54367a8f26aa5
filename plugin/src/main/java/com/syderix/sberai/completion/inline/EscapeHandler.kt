/*
 * Wraps an existing Escape handler: each run first dismisses the inline preview for the editor,
 * then passes control to the wrapped handler if that handler is enabled.
 */
package com.syderix.sberai.completion.inline

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.actionSystem.EditorActionHandler
import com.syderix.sberai.completion.lookup.listener.TellaVanLookupListener

/**
 * Перехватывает кнопку escape, отключает активные inline промпты,
 * затем передаёт действие исходному обработчику, если он доступен
 */
class EscapeHandler(private val delegate: EditorActionHandler) : EditorActionHandler() {

    override fun doExecute(editor: Editor, caret: Caret?, dataContext: DataContext) {
        // Dismissal comes before delegation, so the preview is cleared even when the wrapped
        // handler is disabled.
        CompletionPreviewProvider.escape(editor)
        if(delegate.isEnabled(editor, caret, dataContext)) {
            delegate.execute(editor, caret, dataContext)
        }
    }

    override fun isEnabledForCaret(editor: Editor, caret: Caret, dataContext: DataContext): Boolean {
        val provider = CompletionPreviewProvider.getInstance(editor)
        // While a preview provider exists, enablement ignores the wrapped handler and depends only
        // on whether the lookup listener reports a shown popup.
        return if (provider != null) {
            !TellaVanLookupListener.getInstance().shown
        } else {
            delegate.isEnabled(editor, caret, dataContext)
        }
    }

}
