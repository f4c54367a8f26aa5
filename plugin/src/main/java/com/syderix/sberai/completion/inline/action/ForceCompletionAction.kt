/*
 * Requests a new inline completion at the primary caret's offset by calling
 * InlineCompletionHandler with force = true, and the action is always enabled.
 */
package com.syderix.sberai.completion.inline.action

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.actionSystem.EditorAction
import com.intellij.openapi.editor.actionSystem.EditorWriteActionHandler
import com.syderix.sberai.completion.inline.InlineCompletionHandler

object ForceCompletionAction : EditorAction(ForceCompletionHandler()), InlineCompletionAction {

    const val ACTION_ID = "TellaVanForceCompletionAction"

    internal class ForceCompletionHandler internal constructor() : EditorWriteActionHandler() {

        override fun executeWriteAction(editor: Editor, caret: Caret?, dataContext: DataContext) {
            // This uses the caret model's offset rather than the caret argument, so with several
            // carets only the primary caret's position is used.
            InlineCompletionHandler.INSTANCE
                .retrieveAndShowCompletionLater(
                    editor,
                    editor.caretModel.offset,
                    force = true
                )
        }

        /**
         * Unlike the accept actions, this stays enabled even when the editor has no preview
         * provider.
         */
        override fun isEnabledForCaret(editor: Editor, caret: Caret, dataContext: DataContext): Boolean {
            return true
        }

    }

}
