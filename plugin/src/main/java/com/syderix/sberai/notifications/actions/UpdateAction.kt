/*
 * Provides a notification action labelled with the new-version bundle text. Clicking it expires
 * the notification. It then opens the plugin settings page for the event's project, which may be
 * null, focused on the downloader's plugin id.
 */
package com.syderix.sberai.notifications.actions

import com.intellij.ide.plugins.PluginManagerConfigurable
import com.intellij.notification.Notification
import com.intellij.notification.NotificationAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.updateSettings.impl.PluginDownloader
import com.syderix.sberai.widget.TellaVanBundle

class UpdateAction(
    private val downloader: PluginDownloader,
) : NotificationAction(TellaVanBundle.message("giga.code.new.version.available.notification.title")) {

    override fun actionPerformed(e: AnActionEvent, notification: Notification) {
        notification.expire()
        PluginManagerConfigurable.showPluginConfigurable(
            e.project,
            listOf(downloader.descriptor.pluginId)
        )
    }
}
