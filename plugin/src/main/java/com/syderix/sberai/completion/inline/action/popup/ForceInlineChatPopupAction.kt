/*
 * Registers an editor action that opens the inline chat popup for the current editor, running as a
 * write action. The action is offered only while the inline chat feature is enabled.
 */
package com.syderix.sberai.completion.inline.action.popup

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.actionSystem.EditorAction
import com.intellij.openapi.editor.actionSystem.EditorWriteActionHandler
import com.syderix.sberai.TellaVanAction
import com.syderix.sberai.service.settings.model.Feature
import com.syderix.sberai.widget.provider.InlineChatProvider

object ForceInlineChatPopupAction : EditorAction(ForceInlineChatPopupHandler()), TellaVanAction {
    class ForceInlineChatPopupHandler : EditorWriteActionHandler() {
        override fun executeWriteAction(editor: Editor, caret: Caret?, dataContext: DataContext) =
            InlineChatProvider.instance.show(editor)

        /**
         * Availability depends only on the feature flag, not on the caret's position or the
         * editor's contents.
         */
        override fun isEnabledForCaret(editor: Editor, caret: Caret, dataContext: DataContext) =
            Feature.INLINE_CHAT.isEnabled
    }
}
