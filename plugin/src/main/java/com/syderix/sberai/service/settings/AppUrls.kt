/*
 * Application service that holds the current unified URL and Urls set in volatile fields, filling
 * them lazily from TellaVanProperties on first read. The companion properties are the public entry
 * points; each routes to service<AppUrls>() so that every caller shares one instance. An empty
 * unifiedUrl means unset. Filling in the default unified URL reports a telemetry event, but only
 * if the logging service already exists.
 */
package com.syderix.sberai.service.settings

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.syderix.sberai.client.config.model.Urls
import com.syderix.sberai.service.logging.LoggingService
import com.syderix.sberai.service.logging.model.telemetry.SettingTelemetryEventPayload

@Service
class AppUrls {
    @Volatile
    private var unifiedUrl: String = ""

    @Volatile
    private var defaultedUrls: Urls? = null

    /**
     * When the field is empty it is replaced with the default, and logChange then fires. For
     * example, "" becomes TellaVanProperties.unifiedUrl and is logged once; later reads see equal
     * values and log nothing.
     */
    private fun getUnifiedUrl(): String {
        val old = unifiedUrl
        if (unifiedUrl.isEmpty()) {
            unifiedUrl = getDefaultUnifiedUrl()
        }

        logChange(old, unifiedUrl)

        return unifiedUrl
    }

    /**
     * A null cache means unset; the first read stores the defaults so that later reads and
     * update() work on that same object.
     */
    private fun getUrls() = defaultedUrls ?: TellaVanProperties.getDefaultUrls().also { defaultedUrls = it }

    private fun setUrls(value: Urls) {
        defaultedUrls = value
    }

    companion object {
        var unifiedUrl: String
            get() = service<AppUrls>().getUnifiedUrl()
            set(value) {
                // Writes the field directly, bypassing getUnifiedUrl, so this assignment itself is
                // not logged.
                service<AppUrls>().unifiedUrl = value
            }

        var urls: Urls
            get() = service<AppUrls>().getUrls()
            set(value) {
                service<AppUrls>().setUrls(value)
            }

        fun resetToDefault() {
            service<AppUrls>().unifiedUrl = getDefaultUnifiedUrl()
        }

        /**
         * The updater receives the current Urls (defaults if none were set yet), and its result
         * replaces them.
         */
        fun update(updater: (Urls) -> Urls) {
            urls = updater(urls)
        }

        private fun getDefaultUnifiedUrl() = TellaVanProperties.unifiedUrl

        /**
         * @return `true` if the value has changed, `false` otherwise.
         */
        private fun logChange(oldValue: Any, newValue: Any): Boolean {
            return if (oldValue != newValue) {
                // getServiceIfCreated does not start LoggingService; if it has not been created,
                // nothing is sent, yet the method still returns true.
                ApplicationManager.getApplication().getServiceIfCreated(LoggingService::class.java)?.log(
                    "settings.urls",
                    SettingTelemetryEventPayload(
                        oldValue = oldValue.toString(),
                        newValue = newValue.toString()
                    )
                )
                true
            } else false
        }
    }
}
