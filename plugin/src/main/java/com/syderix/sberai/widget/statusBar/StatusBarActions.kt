/*
 * Builds the popup menu behind the status-bar widget, assembling a new action group on each call
 * from feature flags and current settings. Account and feedback entries appear only under their
 * conditions, preferences is always added, then a separator, then exactly one completion entry
 * chosen by the autoCompletions setting. Every entry is a DumbAwareAction created inline, so the
 * menu stays usable while the IDE is indexing.
 */
package com.syderix.sberai.widget.statusBar

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.components.service
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.syderix.sberai.service.inline.InlineCompletionSnoozeService
import com.syderix.sberai.service.settings.AppSettingsState
import com.syderix.sberai.service.settings.TellaVanProperties
import com.syderix.sberai.service.settings.model.Feature
import com.syderix.sberai.util.provider.BrowserProvider

class StatusBarActions {

    fun buildStatusBarActionsGroup(project: Project): DefaultActionGroup {
        val actions: ArrayList<AnAction> = arrayListOf()
        // The account entry is hidden when either TellaVanProperties.isEnterprise() returns true
        // or the ON_PREM feature is enabled.
        val isPrivateInstallation =
            TellaVanProperties.isEnterprise() || Feature.ON_PREM.isEnabled()
        if (Feature.ACCOUNT.isEnabled() && !isPrivateInstallation) {
            actions.add(
                createOpenAccountAction()
            )
        }
        // Feedback needs its feature enabled and cloudIdentify set to false; if either check
        // fails, no feedback entry is added.
        if (Feature.FEEDBACK.isEnabled() && !AppSettingsState.getInstance().cloudIdentify) {
            actions.add(createFeedbackAction())
        }
        actions.add(createOpenPreferencesAction(project))
        actions.add(Separator())
        // When autoCompletions is off, the entry turns it on; otherwise it is the snooze action
        // taken from the project-level InlineCompletionSnoozeService rather than built here.
        if (!AppSettingsState.getInstance().autoCompletions) {
            actions.add(createEnableCompletionsAction())
        } else {
            actions.add(project.service<InlineCompletionSnoozeService>().snoozeAction)
        }
        return DefaultActionGroup(actions)
    }

    private fun createOpenAccountAction(): DumbAwareAction {
        return DumbAwareAction.create("Account") {
            BrowserProvider.account()
        }
    }

    private fun createOpenPreferencesAction(project: Project): DumbAwareAction {
        return DumbAwareAction.create("Plugin Preferences") {
            // The action can fire after the project is closed, so it does nothing for a disposed
            // project instead of opening the settings dialog for it.
            if (!project.isDisposed) ShowSettingsUtil.getInstance()
                .showSettingsDialog(
                    project,
                    "TellaVan"
                )
        }
    }

    private fun createEnableCompletionsAction(): DumbAwareAction {
        return DumbAwareAction.create("Enable Autocompletions") {
            // Only flips the setting; because the group is rebuilt on every call, the next menu
            // shows the snooze action in this slot.
            AppSettingsState.getInstance().autoCompletions = true
        }
    }

    private fun createFeedbackAction(): DumbAwareAction {
        return DumbAwareAction.create("Feedback") {
            BrowserProvider.feedback()
        }
    }
}
