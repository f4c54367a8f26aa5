/*
 * Shows IDE balloon notifications and copies each one to the IDE log. error, warning and info each
 * call show. show builds a notification from the lazily resolved balloon group and posts it on the
 * notification bus. Each of the three methods then logs the title and content joined by " - ".
 */
package com.syderix.sberai.service.notification

import com.intellij.notification.NotificationGroup
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.notification.Notifications
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.syderix.sberai.service.generation.completion.CompletionLoggingService

@Suppress("UnstableApiUsage")
object NotificationsUtils {

    const val BALLOON_NOTIFICATION_GROUP = "TellaVan (Balloon)"
    /**
     * The update notification classes use this group id. Only the plain balloon group above is
     * resolved in this object.
     */
    const val STICKY_BALLOON_NOTIFICATION_GROUP = "TellaVan (Sticky Balloon)"

    /**
     * The group is looked up from the manager service the first time a notification is shown, not
     * when the object is created.
     */
    private val notificationGroup: NotificationGroup by lazy {
        service<NotificationGroupManager>().getNotificationGroup(BALLOON_NOTIFICATION_GROUP)
    }
    private val logger = Logger.getInstance(CompletionLoggingService::class.java)

    fun error(project: Project?, title: String, content: String) {
        show(project, title, content, NotificationType.ERROR)
        // Errors are logged at warn level, not error. A title "Failed" with content "timeout" is
        // logged as "Failed - timeout".
        logger.warn(listOf(title, content).joinToString(" - "))
    }

    fun warning(project: Project?, title: String, content: String) {
        show(project, title, content, NotificationType.WARNING)
        logger.warn(listOf(title, content).joinToString(" - "))
    }

    fun info(project: Project?, title: String, content: String) {
        show(project, title, content, NotificationType.INFORMATION)
        logger.info(listOf(title, content).joinToString(" - "))
    }

    fun show(
        project: Project?,
        title: String,
        content: String,
        type: NotificationType
    ) {
        Notifications.Bus.notify(
            notificationGroup.createNotification(title, content, type),
            project
        )
    }
}
