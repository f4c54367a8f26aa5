/*
 * Sticky information balloon asking the user to activate the plugin. It carries the caller's
 * update action as its only button.
 */
package com.syderix.sberai.service.notification.update

import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.notification.impl.NotificationFullContent
import com.intellij.openapi.actionSystem.AnAction
import com.syderix.sberai.service.notification.NotificationsUtils

class ActivatePluginNotification(updatePluginAction: AnAction?) :
    Notification(
        NotificationsUtils.STICKY_BALLOON_NOTIFICATION_GROUP,
        TITLE,
        CONTENT,
        NotificationType.INFORMATION
    ), NotificationFullContent {

    /**
     * The action must not be null. Otherwise the !! throws NullPointerException while the
     * notification is being built.
     */
    init {
        addAction(
            updatePluginAction!!
        )
    }

    companion object {

        private const val TITLE = "TellaVan plugin is not activated"
        private const val CONTENT = "Please activate to access all AI features"

    }
}
