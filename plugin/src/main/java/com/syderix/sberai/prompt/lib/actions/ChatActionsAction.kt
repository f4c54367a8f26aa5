/*
 * Builds a popup submenu of prompt actions for the chat message context menu. Every getChildren
 * call rebuilds the list: built-in prompt actions come first, each with its own telemetry event
 * carrying the prompt id, and custom chat actions follow, all sharing one telemetry provider.
 */
package com.syderix.sberai.prompt.lib.actions

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.project.DumbAware
import com.syderix.sberai.service.logging.model.telemetry.BuiltInPromptTelemetryEventPayload
import com.syderix.sberai.service.logging.model.telemetry.PromptLibraryTelemetryEventPayload
import com.syderix.sberai.widget.TellaVanBundle
import com.syderix.sberai.widget.action.telemetry.telemetryDataProvider

class ChatActionsAction : ActionGroup(TellaVanBundle.message("giga.code.prompt.library.group.chat-actions"), true), DumbAware {

    override fun getChildren(e: AnActionEvent?): Array<AnAction> {
        // Only the second element of each returned pair, the menu action, is kept.
        val builtIn = PromptLibraryActionUtils
            .getBuiltInPromptActions { prompt ->
                telemetryDataProvider("chat_window.message.context_menu.builtin_prompt.select") {
                    BuiltInPromptTelemetryEventPayload(prompt.id)
                }
            }
            .map { it.second }

        // This provider is created once per call and passed to every custom prompt action.
        val customTelemetry = telemetryDataProvider("chat_window.message.context_menu.custom_prompt.select") {
            PromptLibraryTelemetryEventPayload()
        }

        val customPrompts = PromptLibraryActionUtils.getChatActionArray(customTelemetry)
        // A separator is inserted only when there are built-in actions, so the menu never starts
        // with one.
        return if (builtIn.isEmpty()) {
            customPrompts
        } else {
            (builtIn + Separator() + customPrompts).toTypedArray()
        }
    }
}
