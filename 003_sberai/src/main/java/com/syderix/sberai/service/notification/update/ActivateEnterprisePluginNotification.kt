/*
 * Sticky information balloon shown when the plugin is not activated. Its text names the given
 * device ID path so the user can check that file. It is marked NotificationFullContent so the
 * whole message is shown.
 */
package com.syderix.sberai.service.notification.update

import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.notification.impl.NotificationFullContent
import com.syderix.sberai.service.notification.NotificationsUtils

class ActivateEnterprisePluginNotification(enterpriseDeviceIdPath: String) :
    Notification(
        NotificationsUtils.STICKY_BALLOON_NOTIFICATION_GROUP,
        TITLE,
        "Please verify that $enterpriseDeviceIdPath contains a valid device ID",
        NotificationType.INFORMATION
    ), NotificationFullContent {

    companion object {

        private const val TITLE = "TellaVan plugin is not activated"

    }
}
