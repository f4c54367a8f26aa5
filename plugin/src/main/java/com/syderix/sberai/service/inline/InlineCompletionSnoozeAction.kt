package com.syderix.sberai.service.inline

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.components.service
import com.intellij.openapi.project.DumbAwareAction

/** Menu entry for the project's one-hour snooze toggle, [InlineCompletionSnoozeService.snoozeAction]. */
class InlineCompletionSnoozeAction : DumbAwareAction() {
    override fun update(e: AnActionEvent) {
        val project = e.project
        e.presentation.isEnabled = project != null
        project?.service<InlineCompletionSnoozeService>()?.snoozeAction?.update(e)
    }

    override fun actionPerformed(e: AnActionEvent) {
        e.project?.service<InlineCompletionSnoozeService>()?.snoozeAction?.actionPerformed(e)
    }
}
