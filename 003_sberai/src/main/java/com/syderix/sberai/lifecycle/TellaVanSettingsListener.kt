/*
 * When settings change, fetches chat commands from the URL in the app settings. Once the fetch
 * callback runs, it publishes ChatCommandsListener.TOPIC on this project's message bus so that
 * command subscribers resync.
 */
package com.syderix.sberai.lifecycle

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.syderix.sberai.service.settings.AppSettingsState
import com.syderix.sberai.service.settings.SettingsListener
import com.syderix.sberai.widget.toolWindow.ChatCommandsListener
import com.syderix.sberai.widget.toolWindow.chat.ChatCommandService

internal class TellaVanSettingsListener(private val project: Project) : SettingsListener {
    override fun update() {
        // Fetch chat commands from the configured URL
        val commandService = service<ChatCommandService>()
        commandService.fetchCommands(AppSettingsState.getInstance().chatCommandsUrl) {
            // The callback can run after the project has closed, so it returns early instead of
            // publishing on a disposed project's message bus.
            if (project.isDisposed) {
                return@fetchCommands
            }

            // Notify chat command listeners about the update
            project.messageBus.syncPublisher(ChatCommandsListener.TOPIC).update()
        }
    }
}
