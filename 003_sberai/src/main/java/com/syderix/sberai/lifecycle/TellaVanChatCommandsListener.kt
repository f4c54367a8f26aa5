package com.syderix.sberai.lifecycle

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.syderix.sberai.service.chat.infra.ChatSettingsService
import com.syderix.sberai.widget.toolWindow.ChatCommandsListener
import com.syderix.sberai.widget.toolWindow.chat.ChatCommandService

/**
 * Reacts to ChatCommandsListener.TOPIC, which TellaVanSettingsListener publishes once chat
 * commands have been fetched.
 */
internal class TellaVanChatCommandsListener(private val project: Project) : ChatCommandsListener {
    override fun update() {
        val commands = service<ChatCommandService>().commands

        // Sync chat settings with the commands
        syncChatSettings(commands, service<ChatSettingsService>())
    }

    private fun syncChatSettings(
        commands: Map<String, ChatCommandService.ChatCommand>,
        service: ChatSettingsService
    ) {
        // This map is changed in place, so the stored settings are updated without being assigned
        // again.
        val commandLanguages = service.settings.commandLanguages

        // Update command languages with default values if necessary
        for ((name, cmd) in commands) {
            // Commands without a "lang" argument, or without a "default" choice list, keep any
            // stored language untouched.
            val langChoices = cmd.arguments.firstOrNull { it.name == "lang" }
                ?.choices?.get("default") ?: continue

            // An empty choice list gives no default, so the command is skipped.
            val langDefault = langChoices.firstOrNull() ?: continue
            val langValue = commandLanguages[name]

            // Skip if the language value is already set and valid
            if (langValue != null && langChoices.contains(langValue)) {
                continue
            }

            // Set the command's language to default
            commandLanguages[name] = langDefault
        }

        // Remove commands that no longer exist
        commandLanguages.keys.retainAll(commands.keys)
    }
}
