/*
 * Turns the notification entries held in application settings into IDE balloon notifications and
 * shows them. presentToUser reads the settings on the caller's thread, then passes the list to a
 * pooled background thread. There, each entry is converted and shown in list order. Entries whose
 * template type is "update" first run a plugin update check and get an update action. All other
 * entries keep only their supported link actions.
 */
package com.syderix.sberai.notifications

import com.intellij.notification.Notification
import com.intellij.notification.NotificationAction
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.updateSettings.impl.PluginDownloader
import com.intellij.util.concurrency.AppExecutorUtil
import com.syderix.sberai.client.config.model.Configuration
import com.syderix.sberai.lifecycle.plugin.PluginUpdateCheckService
import com.syderix.sberai.notifications.actions.LinkAction
import com.syderix.sberai.notifications.actions.UpdateAction
import com.syderix.sberai.service.settings.AppSettingsService

object TellaVanNotifications {
    private val logger = Logger.getInstance(this::class.java)

    fun presentToUser() {
        val appSettings = ApplicationManager.getApplication().service<AppSettingsService>()
        val notifications = appSettings.notifications
        if (notifications.isNotEmpty()) {
            val updateCheck = ApplicationManager.getApplication().service<PluginUpdateCheckService>()
            // The conversion can run an update check, so the work is moved off the calling thread.
            // Nothing is scheduled when the list is empty.
            AppExecutorUtil.getAppExecutorService().execute {
                prepareAndPresent(notifications, updateCheck)
            }
        }
    }

    private fun prepareAndPresent(
        list: List<Configuration.Notification>,
        updateCheck: PluginUpdateCheckService
    ) {
        // Passing null to notify shows each notification without tying it to a project.
        list.map { toIdeaNotification(it, updateCheck) }
            .forEach { it.notify(null) }
    }

    private fun toIdeaNotification(
        notification: Configuration.Notification,
        updateCheck: PluginUpdateCheckService
    ): Notification {
        val type = when (notification.type) {
            Configuration.NotificationType.INFO -> NotificationType.INFORMATION
            Configuration.NotificationType.WARNING -> NotificationType.WARNING
            Configuration.NotificationType.ERROR -> NotificationType.ERROR
        }
        var message = notification.message
        // For the "update" template, the configured actions are ignored. If the check fails or
        // returns null, the notification still appears, but with no action. For example, message
        // "New version" and found version 1.2 become "New version 1.2".
        val actions: List<NotificationAction> = if (notification.templateType == "update") {
            val downloader = getPluginDownloader(updateCheck)
            if (downloader != null) {
                val updateVersion = downloader.pluginVersion
                if (updateVersion != null) {
                    message += " $updateVersion"
                    // The version is recorded as notified as soon as it is appended to the
                    // message.
                    updateCheck.markNotified(updateVersion)
                }
                listOf(UpdateAction(downloader))
            } else {
                emptyList()
            }
        } else {
            notification.actions.mapNotNull { toIdeaAction(it) }
        }
        val ideaNotification = NotificationGroupManager.getInstance()
            .getNotificationGroup("TellaVan (Sticky Balloon)")
            .createNotification(message, type)
        ideaNotification.title = notification.title
        actions.forEach { ideaNotification.addAction(it) }
        return ideaNotification;
    }

    /**
     * Only LINK actions are converted. Any other type yields null, which mapNotNull drops.
     */
    private fun toIdeaAction(action: Configuration.NotificationAction): NotificationAction? {
        return when (action.actionType) {
            Configuration.ActionType.LINK -> LinkAction(action.description, action.link)
            else -> null // not supported
        }
    }

    /**
     * Any exception from the check is logged as a warning and turned into null. This way one
     * failed check does not stop the remaining notifications from being shown.
     */
    private fun getPluginDownloader(updateCheck: PluginUpdateCheckService): PluginDownloader? {
        return try {
            updateCheck.checkNow()
        } catch (e: Exception) {
            logger.warn("Failed to get plugin updates", e)
            null
        }
    }
}
