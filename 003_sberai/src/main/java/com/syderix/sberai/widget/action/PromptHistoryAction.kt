/*
 * Base class for actions that operate on the prompt history bound to the focused component.
 * actionPerformed gets the focus owner, asks PromptHistoryUtils for its history and passes it to
 * perform; nothing happens if the focus owner is not a JComponent or has no history. DumbAware
 * keeps the actions available while indexes are being built.
 */
package com.syderix.sberai.widget.action

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.wm.IdeFocusManager
import com.syderix.sberai.util.PromptHistoryUtils
import com.syderix.sberai.widget.toolWindow.chat.PromptHistory

import javax.swing.JComponent

internal abstract class PromptHistoryAction : AnAction(), DumbAware {

    override fun actionPerformed(e: AnActionEvent) {
        val current = IdeFocusManager.getGlobalInstance().focusOwner as? JComponent ?: return
        val history = PromptHistoryUtils.get(current) ?: return
        perform(e, history)
    }

    /**
     * Called only with a non-null history found for the focused component.
     */
    protected abstract fun perform(e: AnActionEvent, history: PromptHistory)
}
