/*
 * Opens the system browser, either at a sign-in page carrying the device code and the IDE's full
 * product name, or at a fixed support page.
 */
package com.syderix.sberai.util.provider

import com.intellij.ide.BrowserUtil
import com.intellij.openapi.application.ApplicationNamesInfo
import com.syderix.sberai.service.settings.AppSettingsService
import com.syderix.sberai.service.settings.AppSettingsState
import com.syderix.sberai.service.settings.model.Feature
import com.syderix.sberai.util.DeviceIdUtils

object BrowserProvider {
    fun account() {
        val appSettings = AppSettingsState.getInstance()
        val code = DeviceIdUtils.getNdc()
        val ide = ApplicationNamesInfo.getInstance().fullProductName
        // Branches are tried in order: GITVERSE enabled with cloudIdentify off uses
        // gitverseSignInUrl, else CLOUD enabled puts code and ide in the query, else the code
        // becomes a path segment, as in signInUrl/<code>?from=<ide>.
        val url = when {
            AppSettingsService.getInstance()
                .isFeatureEnabled(Feature.Type.GITVERSE) && !AppSettingsState.getInstance().cloudIdentify ->
                "${AppSettingsState.getInstance().gitverseSignInUrl}?code=$code&ide=$ide"

            AppSettingsService.getInstance()
                .isFeatureEnabled(Feature.Type.CLOUD) ->
                "${appSettings.signInUrl}?code=$code&ide=$ide"

            else ->
                "${appSettings.signInUrl}/$code?from=$ide"
        }
        BrowserUtil.browse(url)
    }

    fun feedback() {
        BrowserUtil.browse("https://vendor.example/support")
    }
}
