/*
 * Builds a sticky informational notification that asks the user to activate the plugin. It has a
 * fixed bundle title and content, and the NotificationFullContent marker lets the text show in
 * full.
 */
package com.syderix.sberai.service.notification.update

import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.notification.impl.NotificationFullContent
import com.intellij.openapi.actionSystem.AnAction
import com.syderix.sberai.service.notification.NotificationsUtils.STICKY_BALLOON_NOTIFICATION_GROUP
import com.syderix.sberai.widget.TellaVanBundle
import com.syderix.sberai.widget.TellaVanIcons

class ActivatePluginNotification(activatePluginAction: AnAction?) : Notification(
    STICKY_BALLOON_NOTIFICATION_GROUP,
    TellaVanBundle.message("giga.code.activate.plugin.notification.title"),
    TellaVanBundle.message("giga.code.activate.plugin.notification.content"),
    NotificationType.INFORMATION
), NotificationFullContent {
    init {
        icon = TellaVanIcons.tellaVanLogo
        // The caller's action is attached as a clickable action, so activation can be started from
        // the notification itself.
        addAction(activatePluginAction!!)
    }
}
