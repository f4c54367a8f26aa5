/*
 * Switches the inline preview to the next candidate by calling togglePreview with
 * CompletionOrder.NEXT, and does nothing when the editor has no provider.
 */
package com.syderix.sberai.completion.inline.action

import com.intellij.codeInsight.CodeInsightActionHandler
import com.intellij.codeInsight.actions.BaseCodeInsightAction
import com.intellij.openapi.project.DumbAware
import com.syderix.sberai.completion.inline.CompletionOrder
import com.syderix.sberai.completion.inline.CompletionPreviewProvider

/**
 * Passing false makes the action work on the host editor rather than an injected one, and
 * DumbAware keeps it available during indexing.
 */
class NextCompletionAction : BaseCodeInsightAction(false), DumbAware, InlineCompletionAction {

    override fun getHandler() = CodeInsightActionHandler { _, editor, _ ->
        CompletionPreviewProvider.getInstance(editor)?.togglePreview(CompletionOrder.NEXT)
    }

    /**
     * Keeps the action usable while a completion lookup popup is open.
     */
    override fun isValidForLookup() = true

    companion object {
        const val ACTION_ID = "TellaVanNextCompletionAction"
    }

}
