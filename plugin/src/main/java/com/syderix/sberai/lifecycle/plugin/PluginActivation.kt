package com.syderix.sberai.lifecycle.plugin

import com.intellij.ide.BrowserUtil
import com.intellij.notification.Notification
import com.intellij.notification.NotificationAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.syderix.sberai.api.TellaVanClientService
import com.syderix.sberai.service.notification.update.ActivateEnterprisePluginNotification
import com.syderix.sberai.service.notification.update.ActivatePluginNotification
import com.syderix.sberai.util.DeviceIdUtils
import com.syderix.sberai.widget.TellaVanBundle

/**
 * Whether the backend grants this installation a token, and the one notice that asks the user to
 * activate it.
 */
@Service
class PluginActivation {
    @Volatile
    private var notification: Notification? = null

    /** True when an access token can be obtained. */
    fun isPluginActivated(): Boolean = TellaVanClientService.client.auth().isPluginActivated()

    /**
     * Enterprise installs are activated by an administrator: until then the notice names the file
     * holding this device's code.
     */
    fun check(project: Project) {
        if (isPluginActivated()) expireNotification()
        else show(project, ActivateEnterprisePluginNotification(DeviceIdUtils.getEnterpriseDeviceCodePath()), false)
    }

    /**
     * Shows the sign-in notice whose action opens [signInUrl]; an open notice stays unless
     * [replace] is set.
     */
    fun reset(project: Project, signInUrl: String?, replace: Boolean) {
        val action = signInUrl?.takeIf { it.isNotBlank() }?.let {
            NotificationAction.createSimpleExpiring(TellaVanBundle.message("giga.code.activate.plugin.notification.title")) {
                BrowserUtil.browse(it)
            }
        }
        if (action == null) return
        show(project, ActivatePluginNotification(action), replace)
    }

    @Synchronized
    fun expireNotification() {
        notification?.expire()
        notification = null
    }

    @Synchronized
    private fun show(project: Project, newNotification: Notification, replace: Boolean) {
        if (notification != null && !replace) return
        notification?.expire()
        notification = newNotification
        newNotification.notify(project)
    }
}
