/*
 * Places a keybinding hint component just to the right of a completion inlay, on the editor's
 * content component. Registering with Disposer ties its lifetime to the parent inlay, so disposing
 * the inlay removes the hint.
 */
package com.syderix.sberai.completion.inline

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Disposer
import com.intellij.ui.SimpleColoredComponent
import com.syderix.sberai.completion.inline.render.TellaVanInlay
import com.syderix.sberai.widget.TellaVanBundle

// Keybinding hint shown after a rendered completion preview; removed together with its inlay.
class CompletionPreviewInsertionHint(private val editor: Editor, parent: TellaVanInlay, text: String) : Disposable {
    /**
     * No hint is made when the inlay has no bounds or the text is blank. The text only gates
     * creation: what is shown is the bundle message.
     */
    private val hint = parent.bounds?.takeIf { text.isNotBlank() }?.let { bounds ->
        InlineKeybindingHintComponent(SimpleColoredComponent().apply {
            append(TellaVanBundle.message("giga.code.inline.completion.hint"))
        }).apply {
            setBounds(bounds.x + bounds.width, bounds.y, preferredSize.width, preferredSize.height)
            editor.contentComponent.add(this)
        }
    }

    init {
        Disposer.register(parent, this)
    }

    override fun dispose() {
        hint?.let { editor.contentComponent.remove(it); editor.contentComponent.repaint() }
    }
}
