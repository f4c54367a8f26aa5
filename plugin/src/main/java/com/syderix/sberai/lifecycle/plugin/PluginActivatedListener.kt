/*
 * Decides whether the plugin counts as activated: enterprise builds pass when a device id can be
 * read, and all other builds rely on the token model's activation flag.
 */
package com.syderix.sberai.lifecycle.plugin

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.syderix.sberai.service.auth.TokenServices
import com.syderix.sberai.service.settings.TellaVanProperties
import com.syderix.sberai.util.DeviceIdUtils

@Service
class PluginActivatedListener {
    fun isPluginActivated(): Boolean {
        if (TellaVanProperties.isEnterprise()) {
            // Enterprise builds count as activated when the device id can be obtained
            return try {
                // Only whether this call throws matters; its returned value is discarded.
                DeviceIdUtils.getNdc()
                true
            } catch (e: Exception) {
                false
            }
        }

        return TokenServices.MODEL.isPluginActivated
    }

    companion object {
        fun getInstance(): PluginActivatedListener =
            ApplicationManager.getApplication().getService(PluginActivatedListener::class.java)
    }
}
