/*
 * Tears down the inline completion preview when its editor loses focus. The listener registers
 * only when the editor is an EditorEx, with the provider as parent disposable. Disposing the
 * provider on focus loss therefore also removes this listener.
 */
package com.syderix.sberai.completion.inline.listeners

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.editor.ex.FocusChangeListener
import com.intellij.openapi.util.Disposer
import com.intellij.util.ObjectUtils
import com.syderix.sberai.completion.inline.CompletionPreviewProvider

class InlineFocusListener(
    private val completionPreviewProvider: CompletionPreviewProvider
) : FocusChangeListener {

    init {
        ObjectUtils.consumeIfCast(completionPreviewProvider.editor, EditorEx::class.java) {
            it.addFocusListener(this, completionPreviewProvider)
        }
    }

    override fun focusGained(editor: Editor) = Unit

    override fun focusLost(editor: Editor) {
        Disposer.dispose(completionPreviewProvider)
    }
}
