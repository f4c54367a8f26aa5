/*
 * Builds a sticky informational notification that asks the user to activate the enterprise plugin.
 * Its content message is formatted with the given device id path, and the NotificationFullContent
 * marker lets the whole text show instead of being cut.
 */
package com.syderix.sberai.service.notification.update

import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.notification.impl.NotificationFullContent
import com.syderix.sberai.service.notification.NotificationsUtils.STICKY_BALLOON_NOTIFICATION_GROUP
import com.syderix.sberai.widget.TellaVanBundle
import com.syderix.sberai.widget.TellaVanIcons

class ActivateEnterprisePluginNotification(enterpriseDeviceIdPath: String) : Notification(
    STICKY_BALLOON_NOTIFICATION_GROUP,
    TellaVanBundle.message("giga.code.activate.enterprise.plugin.notification.title"),
    TellaVanBundle.message("giga.code.activate.enterprise.plugin.notification.content", enterpriseDeviceIdPath),
    NotificationType.INFORMATION
), NotificationFullContent {
    init {
        // Gives the balloon the plugin logo.
        icon = TellaVanIcons.tellaVanLogo
    }
}
