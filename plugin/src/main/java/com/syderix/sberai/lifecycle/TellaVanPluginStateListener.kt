/*
 * Records install and uninstall events through LoggingService, but only for this plugin's own
 * descriptor. A real uninstall of the jarvis plugin with ON_PREM enabled also opens an uninstall
 * feedback page. Install always goes straight to logLifecycle. Uninstall first decides, from the
 * current call stack, whether it is a true removal or part of a version update.
 */
package com.syderix.sberai.lifecycle

import com.intellij.ide.BrowserUtil
import com.intellij.ide.plugins.IdeaPluginDescriptor
import com.intellij.ide.plugins.PluginStateListener
import com.intellij.openapi.application.ApplicationNamesInfo
import com.intellij.openapi.diagnostic.Logger
import com.syderix.sberai.service.logging.LoggingService
import com.syderix.sberai.service.logging.model.event.LifecycleEvent
import com.syderix.sberai.service.settings.AppUrls
import com.syderix.sberai.service.settings.model.Feature
import com.syderix.sberai.util.DeviceIdUtils
import com.syderix.sberai.util.UserUtils
import com.syderix.sberai.util.openapi.PluginUtils
import java.util.UUID

internal class TellaVanPluginStateListener : PluginStateListener {
    override fun install(descriptor: IdeaPluginDescriptor) {
        logLifecycle(descriptor, LifecycleEvent.LifecycleEventType.INSTALL)
    }

    override fun uninstall(descriptor: IdeaPluginDescriptor) {
        if (descriptor.pluginId.idString == "com.syderix.sberai.jarvis" && Feature.ON_PREM.isEnabled()) {
            // A call stack without a frame named uninstallAndUpdateUi is treated as a version
            // update. It is only written to the IDE log, with no feedback page and no lifecycle
            // event.
            if (Thread.currentThread().stackTrace.none { it.methodName == uninstallMethodName }) {
                Logger.getInstance(javaClass).info("TellaVan plugin detected version update.")
                return
            }

            // Open the uninstall feedback page
            BrowserUtil.browse("${AppUrls.urls.landing}/#/uninstall?device_code=${DeviceIdUtils.getDeviceId()}&login=${UserUtils.getUserName()}&ide=${ApplicationNamesInfo.getInstance().fullProductName}")

            logLifecycle(descriptor, LifecycleEvent.LifecycleEventType.UNINSTALL)
        }
    }

    private fun logLifecycle(pluginDescriptor: IdeaPluginDescriptor, eventType: LifecycleEvent.LifecycleEventType) {
        // Flushes only when the given descriptor is the very same object as this plugin's
        // descriptor. If that descriptor is absent, or another plugin's install arrives, nothing
        // is recorded.
        PluginUtils.tellaVanPluginDescriptor.ifPresent {
            if (it === pluginDescriptor) {
                LoggingService.getInstance().flush(LifecycleEvent(UUID.randomUUID(), eventType))
            }
        }
    }
}

private const val uninstallMethodName = "uninstallAndUpdateUi"
