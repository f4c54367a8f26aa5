/*
 * Shows warning and info messages as notifications in one lazily created group that all instances
 * share, and always writes the same text to the log.
 */
package com.syderix.sberai.util.openapi

import com.intellij.notification.NotificationDisplayType
import com.intellij.notification.NotificationGroup
import com.intellij.notification.NotificationType
import com.intellij.notification.Notifications
import com.intellij.openapi.diagnostic.Logger
import com.syderix.sberai.service.generation.completion.CompletionLoggingService
import com.syderix.sberai.service.settings.AppSettingsState

class Notifier {

	companion object {
		val logger: Logger = Logger.getInstance(CompletionLoggingService::class.java)

		/**
		 * NotificationDisplayType.NONE gives these notifications no popup.
		 */
		private val NOTIFICATION_GROUP by lazy {
			NotificationGroup(
				"Custom Notification Group",
				NotificationDisplayType.NONE
			)
		}
	}

	fun warning(text: String) {
		notify(NotificationType.WARNING, text, "Error")
		logger.warn(text)
	}

	fun info(text: String) {
		notify(NotificationType.INFORMATION, text, "Info")
		logger.info(text)
	}

	private fun notify(type: NotificationType, text: String, title: String) {
		// Only the notification depends on the logEvents setting; the log call in warning and info
		// runs either way.
		if (AppSettingsState.getInstance().logEvents)
			Notifications.Bus.notify(NOTIFICATION_GROUP.createNotification(title, text, type))
	}
}
