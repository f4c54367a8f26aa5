/*
 * Moves the focused component's prompt history back to the previous entry.
 */
package com.syderix.sberai.widget.action

import com.intellij.openapi.actionSystem.AnActionEvent
import com.syderix.sberai.widget.toolWindow.chat.PromptHistory

class PromptHistoryPrevAction : PromptHistoryAction() {
    override fun perform(event: AnActionEvent, history: PromptHistory) {
        history.previous()
    }
}
