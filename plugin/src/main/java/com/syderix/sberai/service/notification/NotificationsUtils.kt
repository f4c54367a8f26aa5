/*
 * Shows IDE notifications in one group and copies them to the log. error, warning and info each
 * call show with their own type, then log the title and content joined by " - ". error and warning
 * log at warn level and info at info level. show always uses the balloon group, whatever the type,
 * and the other two group ids are exposed for other notification classes.
 */
package com.syderix.sberai.service.notification

import com.intellij.notification.NotificationGroup
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.notification.Notifications
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project

object NotificationsUtils {

    const val BALLOON_NOTIFICATION_GROUP = "TellaVan (Balloon)"

    const val STICKY_BALLOON_NOTIFICATION_GROUP = "TellaVan (Sticky Balloon)"

    const val NO_POPUP_NOTIFICATION_GROUP_ID = "TellaVan (No popup)"

    /**
     * The group is looked up by id only on first use, so touching the object does not query the
     * group manager.
     */
    private val notificationGroup: NotificationGroup by lazy {
        NotificationGroupManager.getInstance()
            .getNotificationGroup(BALLOON_NOTIFICATION_GROUP)
    }

    private val logger = Logger.getInstance(this::class.java)

    fun error(project: Project?, title: String, content: String) {
        show(project, title, content, NotificationType.ERROR)

        val logMsgList = arrayOf(title, content)
        // For title "Saved" and content "done" this gives "Saved - done".
        val logMessage = logMsgList.toList().joinToString(separator = " - ")
        logger.warn(logMessage)
    }

    fun warning(project: Project?, title: String, content: String) {
        show(project, title, content, NotificationType.WARNING)

        val logMsgList = arrayOf(title, content)
        val logMessage = logMsgList.toList().joinToString(separator = " - ")
        logger.warn(logMessage)
    }

    fun info(project: Project?, title: String, content: String) {
        show(project, title, content, NotificationType.INFORMATION)

        val logMsgList = arrayOf(title, content)
        val logMessage = logMsgList.toList().joinToString(separator = " - ")
        logger.info(logMessage)
    }

    fun show(project: Project?, title: String, content: String, type: NotificationType) {
        val notification = notificationGroup.createNotification(title, content, type)
        // A null project posts the notification at application level.
        Notifications.Bus.notify(notification, project)
    }
}
