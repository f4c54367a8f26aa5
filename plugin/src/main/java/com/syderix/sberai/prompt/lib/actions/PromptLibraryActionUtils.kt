/*
 * Turns the prompt library into IDE menu actions: each visible chat prompt or built-in prompt
 * becomes a DumbAwareAction that, when run, puts the prompt text into the project's chat. Chat
 * prompts come from the CHAT_ACTIONS group of PromptLibrarySettings. getChatActionArray and
 * getChatActionsGroup wrap getChatActions as an array or as a popup group. Settings are read again
 * on every call, so the menus follow the current library.
 */
package com.syderix.sberai.prompt.lib.actions

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.components.service
import com.syderix.sberai.action.DumbAwareAction
import com.syderix.sberai.lifecycle.util.TellaVanToolWindows
import com.syderix.sberai.prompt.lib.BuiltInPrompt
import com.syderix.sberai.prompt.lib.KnownPromptGroups
import com.syderix.sberai.prompt.lib.StoredPrompt
import com.syderix.sberai.prompt.lib.service.PromptLibrarySettings
import com.syderix.sberai.widget.TellaVanBundle
import com.syderix.sberai.widget.TellaVanIcons
import com.syderix.sberai.widget.action.telemetry.TelemetryData

object PromptLibraryActionUtils {
    fun getChatActionArray(telemetryProvider: (() -> TelemetryData)?): Array<AnAction> =
        getChatActions(telemetryProvider).map { (_, action) -> action }.toTypedArray()

    /**
     * Each built-in prompt is combined with its saved per-prompt state through toStoredPrompt, and
     * only prompts whose showInMenu is set become actions. Each action is keyed by its prompt name
     * and gets its own telemetry provider from the factory.
     */
    fun getBuiltInPromptActions(telemetryProviderFactory: (BuiltInPrompt) -> (() -> TelemetryData)?): List<Pair<String, AnAction>> {
        val settings = service<PromptLibrarySettings>()

        return BuiltInPrompt.entries
            .map { it to it.toStoredPrompt(settings.builtInPrompts[it.id]) }
            .filter { (_, prompt) -> prompt.showInMenu }
            .map { (builtInPrompt, prompt) ->
                builtInPrompt.promptName to DumbAwareAction(
                    telemetryProviderFactory(builtInPrompt),
                    { builtInPrompt.promptName },
                    icon = TellaVanIcons.prompt
                ) { performChatAction(it, prompt) }
            }
    }

    fun getChatActions(telemetryProvider: (() -> TelemetryData)?): List<Pair<String, AnAction>> {
        val service = service<PromptLibrarySettings>()

        val groupMap = service.groups
        // A missing group returns an empty list at once, so the fallback action below is not
        // offered in that case.
        val chatActions = groupMap[KnownPromptGroups.CHAT_ACTIONS.uid] ?: return emptyList()
        val promptsActions = chatActions.prompts.filter { it.showInMenu }.map { prompt ->
            prompt.name to DumbAwareAction(
                telemetryProvider,
                { prompt.name },
                icon = TellaVanIcons.prompt
            ) { performChatAction(it, prompt) }
        }
        if (promptsActions.isNotEmpty()) {
            return promptsActions
        }
        // No visible chat prompts: offer the action that opens the prompt library instead
        val fallbackAction = ActionManager.getInstance().getAction("TellaVanOpenPromptLibrary")
        if (fallbackAction != null) {
            // A null template text gives an empty label.
            return listOf((fallbackAction.templateText ?: "") to fallbackAction)
        }
        return emptyList()
    }

    /**
     * Returns null instead of an empty group, so callers can leave the submenu out. Because of the
     * fallback, this happens only when the group is missing or the fallback action is not
     * registered.
     */
    fun getChatActionsGroup(telemetryProvider: (() -> TelemetryData)?): ActionGroup? {
        val actions = getChatActionArray(telemetryProvider)
        if (actions.isNotEmpty()) {
            return DefaultActionGroup.createPopupGroup {
                TellaVanBundle.message("giga.code.prompt.library.group.chat-actions")
            }.also { group -> actions.forEach { group.add(it) } }
        } else {
            return null
        }
    }

    private fun performChatAction(e: AnActionEvent, prompt: StoredPrompt) {
        // Without a project the event does nothing.
        e.project?.let { project ->
            // The prompt is sent right away unless it waits for further user input
            TellaVanToolWindows.withChat(project) { chat ->
                chat.setUserInput(prompt.text, !prompt.waitForInput)
            }
        }
    }
}
