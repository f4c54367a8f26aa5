package com.syderix.sberai.service.notification.error

import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.syderix.sberai.service.notification.NotificationsUtils.BALLOON_NOTIFICATION_GROUP

/**
 * Warning balloon with a fixed title and text.
 */
class PluginWarningNotification(title: String, content: String) :
    Notification(BALLOON_NOTIFICATION_GROUP, title, content, NotificationType.WARNING)
