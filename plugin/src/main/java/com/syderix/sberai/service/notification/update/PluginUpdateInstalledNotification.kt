/*
 * Sticky information balloon reporting that a plugin update was installed. It offers "Restart IDE"
 * and "Don't show again" buttons. The caller supplies what each button does as a callback that
 * receives the click event and this notification.
 */
package com.syderix.sberai.service.notification.update

import com.intellij.notification.Notification
import com.intellij.notification.NotificationAction
import com.intellij.notification.NotificationType
import com.intellij.notification.impl.NotificationFullContent
import com.intellij.openapi.actionSystem.AnActionEvent
import com.syderix.sberai.service.notification.NotificationsUtils
import java.util.function.BiConsumer

class PluginUpdateInstalledNotification(
    newPluginVersion: String?,
    restartIDEAction: BiConsumer<AnActionEvent, Notification>?,
    doNotShowAgainAction: BiConsumer<AnActionEvent, Notification>?
) :
    Notification(
        NotificationsUtils.STICKY_BALLOON_NOTIFICATION_GROUP,
        TITLE,
        String.format(CONTENT, newPluginVersion),
        NotificationType.INFORMATION
    ), NotificationFullContent {

    /**
     * Both callbacks must not be null. Otherwise the matching !! throws NullPointerException while
     * the notification is being built.
     */
    init {
        addAction(
            NotificationAction.create(
                RESTART_IDE_ACTION_NAME,
                restartIDEAction!!
            )
        )
        addAction(
            NotificationAction.create(
                DO_NOT_SHOW_AGAIN_ACTION_NAME,
                doNotShowAgainAction!!
            )
        )
    }

    companion object {

        private const val TITLE = "TellaVan plugin update"
        /**
         * For version 2.3 the text reads "Plugin update 2.3 successfully installed, please restart
         * your IDE". A null version prints as "null".
         */
        private const val CONTENT = "Plugin update %s successfully installed, please restart your IDE"
        private const val RESTART_IDE_ACTION_NAME = "Restart IDE"
        private const val DO_NOT_SHOW_AGAIN_ACTION_NAME = "Don't show again"

    }
}
