/*
 * Base class for prompt-history actions. It finds the PromptHistory bound to the focused Swing
 * component through PromptHistoryUtils and passes it to the subclass's perform. update enables the
 * action only while such a history exists. actionPerformed looks the history up again, so nothing
 * runs if focus has moved since the last update.
 */
package com.syderix.sberai.widget.action

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.wm.IdeFocusManager
import com.syderix.sberai.TellaVanAction
import com.syderix.sberai.action.EdtAction
import com.syderix.sberai.util.PromptHistoryUtils
import com.syderix.sberai.widget.toolWindow.chat.PromptHistory

import javax.swing.JComponent

abstract class PromptHistoryAction : EdtAction(), DumbAware, TellaVanAction {
    private fun getFocusedComponent(): JComponent? {
        // A focus owner that is not a JComponent gives null, which disables the action.
        return IdeFocusManager.getGlobalInstance().focusOwner as? JComponent
    }

    // History bound to the currently focused component, if any
    private fun getHistory(): PromptHistory? {
        val focusedComponent = getFocusedComponent()
        return if (focusedComponent != null) PromptHistoryUtils.get(focusedComponent) else null
    }

    override fun actionPerformed(e: AnActionEvent) {
        val history = getHistory()
        if (history != null) {
            perform(e, history)
        }
    }

    override fun update(e: AnActionEvent) {
        e.presentation.isEnabled = getHistory() != null
    }

    protected abstract fun perform(event: AnActionEvent, history: PromptHistory)
}
