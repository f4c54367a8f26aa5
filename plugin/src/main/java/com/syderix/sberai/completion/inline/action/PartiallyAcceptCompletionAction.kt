/*
 * Accepts only the first word of the inline completion preview by passing the caret to the
 * editor's CompletionPreviewProvider inside a write action. It is enabled whenever the editor has
 * a provider, without the lookup check that the full-accept action applies.
 */
package com.syderix.sberai.completion.inline.action

import com.intellij.codeInsight.hint.HintManagerImpl
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.actionSystem.EditorAction
import com.intellij.openapi.editor.actionSystem.EditorWriteActionHandler
import com.syderix.sberai.completion.inline.CompletionPreviewProvider

/**
 * ActionToIgnore marks the action so the hint manager does not close open hints when it runs.
 */
object PartiallyAcceptCompletionAction : EditorAction(PartiallyAcceptInlineCompletionHandler()), HintManagerImpl.ActionToIgnore, InlineCompletionAction {

    const val ACTION_ID = "TellaVanPartiallyAcceptCompletionAction"

    internal class PartiallyAcceptInlineCompletionHandler internal constructor() : EditorWriteActionHandler() {

        override fun executeWriteAction(editor: Editor, caret: Caret?, dataContext: DataContext) {
            // Without a specific caret, the current caret is used.
            CompletionPreviewProvider.getInstance(editor)?.acceptFirstWord(caret ?: editor.caretModel.currentCaret)
        }

        override fun isEnabledForCaret(editor: Editor, caret: Caret, dataContext: DataContext): Boolean {
            return CompletionPreviewProvider.getInstance(editor) != null
        }

    }

}
