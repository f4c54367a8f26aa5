/*
 * Calls prev on the prompt history that PromptHistoryAction finds for the focused component.
 */
package com.syderix.sberai.widget.action

import com.intellij.openapi.actionSystem.AnActionEvent
import com.syderix.sberai.widget.toolWindow.chat.PromptHistory

internal class PromptHistoryPrevAction : PromptHistoryAction() {
    override fun perform(e: AnActionEvent, history: PromptHistory) {
        history.prev()
    }
}
