/*
 * Sticky information balloon announcing a new plugin version. It has two buttons: the caller's
 * update action, and a "Don't show again" action. That action runs the given callback with the
 * click event and this notification.
 */
package com.syderix.sberai.service.notification.update

import com.intellij.notification.Notification
import com.intellij.notification.NotificationAction
import com.intellij.notification.NotificationType
import com.intellij.notification.impl.NotificationFullContent
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.syderix.sberai.service.notification.NotificationsUtils
import java.util.function.BiConsumer

class NewVersionAvailableNotification(
    newPluginVersion: String?,
    updatePluginAction: AnAction?,
    doNotShowAgainAction: BiConsumer<AnActionEvent, Notification>?
) :
    Notification(
        NotificationsUtils.STICKY_BALLOON_NOTIFICATION_GROUP,
        TITLE,
        String.format(CONTENT, newPluginVersion),
        NotificationType.INFORMATION
    ), NotificationFullContent {

    /**
     * Both arguments must not be null. Otherwise the matching !! throws NullPointerException
     * during construction.
     */
    init {
        addAction(
            updatePluginAction!!
        )
        addAction(
            NotificationAction.create(
                DO_NOT_SHOW_AGAIN_ACTION_NAME,
                doNotShowAgainAction!!
            )
        )
    }

    companion object {

        private const val TITLE = "TellaVan plugin update available"
        /**
         * String.format fills %s with the constructor's version. For example, 1.2.0 gives "New
         * TellaVan plugin version available: 1.2.0", and a null version prints as "null".
         */
        private const val CONTENT = "New TellaVan plugin version available: %s"
        private const val DO_NOT_SHOW_AGAIN_ACTION_NAME = "Don't show again"

    }
}
