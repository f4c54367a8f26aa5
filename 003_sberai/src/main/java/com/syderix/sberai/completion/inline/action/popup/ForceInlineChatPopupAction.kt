/*
 * Registers an editor action that opens the inline chat popup on demand: the action delegates to
 * its nested write-action handler, which asks PopupProvider to show the popup for the current
 * editor with the flag true.
 */
package com.syderix.sberai.completion.inline.action.popup

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.actionSystem.EditorAction
import com.intellij.openapi.editor.actionSystem.EditorWriteActionHandler
import com.syderix.sberai.completion.inline.action.InlineCompletionAction
import com.syderix.sberai.service.settings.model.Feature
import com.syderix.sberai.widget.provider.PopupProvider

object ForceInlineChatPopupAction :
    EditorAction(ForceInlineChatPopupHandler()),
    InlineCompletionAction {

    class ForceInlineChatPopupHandler : EditorWriteActionHandler() {
        override fun executeWriteAction(editor: Editor, caret: Caret?, dataContext: DataContext) {
            PopupProvider.getInstance().showPopup(editor, true)
        }

        override fun isEnabledForCaret(editor: Editor, caret: Caret, dataContext: DataContext): Boolean {
            // Enablement is checked per caret and depends only on the INLINE_CHAT feature, not on
            // editor state.
            return Feature.Type.INLINE_CHAT.isEnabled()
        }
    }
}
