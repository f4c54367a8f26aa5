package com.syderix.sberai.service.notification.update

import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.openapi.updateSettings.impl.PluginDownloader
import com.syderix.sberai.notifications.actions.UpdateAction
import com.syderix.sberai.service.notification.NotificationsUtils.STICKY_BALLOON_NOTIFICATION_GROUP
import com.syderix.sberai.widget.TellaVanIcons

/**
 * Sticky balloon naming the plug-in and the new version, with the action that opens its update.
 */
class PluginUpdateAvailableNotification(update: PluginDownloader) : Notification(
    STICKY_BALLOON_NOTIFICATION_GROUP,
    update.pluginName,
    update.pluginVersion.orEmpty(),
    NotificationType.INFORMATION
) {
    init {
        icon = TellaVanIcons.tellaVanLogo
        addAction(UpdateAction(update))
    }
}
