/*
 * Adapts the Notifier interface to IDE notifications. warning and info each pass the text to
 * notify with a bundle title and a type, then write the text to the class logger. notify shows a
 * no-popup notification only while the logEvents setting is on, so the log entry is written
 * whatever the setting.
 */
package com.syderix.sberai.service.notification

import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.openapi.diagnostic.Logger
import com.syderix.sberai.client.logging.Notifier
import com.syderix.sberai.service.notification.NotificationsUtils.NO_POPUP_NOTIFICATION_GROUP_ID
import com.syderix.sberai.service.settings.AppSettingsState
import com.syderix.sberai.widget.TellaVanBundle

class EventNotifier : Notifier {

    companion object {
        val logger = Logger.getInstance(EventNotifier::class.java)
    }

    override fun warning(text: String) {
        notify(NotificationType.WARNING, text, TellaVanBundle.message("giga.code.notification.error.title"))
        logger.warn(text)
    }

    override fun info(text: String) {
        notify(NotificationType.INFORMATION, text, TellaVanBundle.message("giga.code.notification.info.title"))
        logger.info(text)
    }

    private fun notify(type: NotificationType, text: String, title: String) {
        // The setting is read on every call, so a change takes effect from the next event.
        val logEvents = AppSettingsState.getInstance().logEvents
        if (logEvents) Notification(NO_POPUP_NOTIFICATION_GROUP_ID, title, text, type).notify(null)
    }
}
