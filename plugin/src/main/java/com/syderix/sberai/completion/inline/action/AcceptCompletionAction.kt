/*
 * Accepts the inline completion preview in an editor by passing the caret to that editor's
 * CompletionPreviewProvider inside a write action. The action is enabled only when the editor has
 * a provider and, if the lookupPriority2 setting is on, TellaVanLookupListener does not report a
 * lookup as shown.
 */
package com.syderix.sberai.completion.inline.action

import com.intellij.codeInsight.hint.HintManagerImpl
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.actionSystem.EditorAction
import com.intellij.openapi.editor.actionSystem.EditorWriteActionHandler
import com.syderix.sberai.completion.inline.CompletionPreviewProvider
import com.syderix.sberai.completion.lookup.listener.TellaVanLookupListener
import com.syderix.sberai.service.settings.AppSettingsState

object AcceptCompletionAction : EditorAction(AcceptInlineCompletionHandler()), HintManagerImpl.ActionToIgnore, InlineCompletionAction {

    const val ACTION_ID = "TellaVanAcceptCompletionAction"

    internal class AcceptInlineCompletionHandler internal constructor() : EditorWriteActionHandler() {

        override fun executeWriteAction(editor: Editor, caret: Caret?, dataContext: DataContext) {
            // When the handler is invoked without a specific caret, the current caret is used; the
            // ?. call does nothing if the provider has gone away.
            CompletionPreviewProvider.getInstance(editor)?.acceptCompletion(caret ?: editor.caretModel.currentCaret)
        }

        override fun isEnabledForCaret(editor: Editor, caret: Caret, dataContext: DataContext): Boolean {
            // Example: with lookupPriority2 true and shown true, this returns false even though a
            // provider exists.
            return CompletionPreviewProvider.getInstance(editor) != null
                    && (!AppSettingsState.getInstance().lookupPriority2 || !TellaVanLookupListener.getInstance().shown)
        }

    }

}
