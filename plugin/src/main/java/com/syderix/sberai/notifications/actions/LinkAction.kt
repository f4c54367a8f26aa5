package com.syderix.sberai.notifications.actions

import com.intellij.ide.BrowserUtil
import com.intellij.notification.Notification
import com.intellij.notification.NotificationAction
import com.intellij.openapi.actionSystem.AnActionEvent

/**
 * @param text label shown for the action; [link] is opened in the browser when it is clicked
 */
class LinkAction(
    text: String,
    private val link: String,
) : NotificationAction(text) {

    override fun actionPerformed(e: AnActionEvent, notification: Notification) {
        // Expiring first closes the notification after a single click, before the browser opens.
        notification.expire()
        BrowserUtil.browse(link)
    }
}
