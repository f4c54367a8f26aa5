/*
 * Accepts the first line of the inline completion preview through the editor's
 * CompletionPreviewProvider inside a write action, and is enabled whenever that editor has a
 * provider.
 */
package com.syderix.sberai.completion.inline.action

import com.intellij.codeInsight.hint.HintManagerImpl
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.actionSystem.EditorAction
import com.intellij.openapi.editor.actionSystem.EditorWriteActionHandler
import com.syderix.sberai.completion.inline.CompletionPreviewProvider

object PartiallyAcceptMultilineCompletionAction : EditorAction(PartiallyAcceptMultilineCompletionHandler()),
    HintManagerImpl.ActionToIgnore, InlineCompletionAction {

    const val ACTION_ID = "TellaVanPartiallyAcceptMultilineCompletionAction"

    internal class PartiallyAcceptMultilineCompletionHandler internal constructor() : EditorWriteActionHandler() {

        override fun executeWriteAction(editor: Editor, caret: Caret?, dataContext: DataContext) {
            // A null caret means the handler was not called for a particular caret, so the current
            // caret is used instead; the ?. call skips editors without a provider.
            CompletionPreviewProvider.getInstance(editor)?.acceptFirstLine(caret ?: editor.caretModel.currentCaret)
        }

        override fun isEnabledForCaret(editor: Editor, caret: Caret, dataContext: DataContext): Boolean {
            return CompletionPreviewProvider.getInstance(editor) != null
        }

    }

}
