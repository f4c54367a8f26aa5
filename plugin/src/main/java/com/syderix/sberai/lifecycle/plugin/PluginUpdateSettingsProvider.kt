/*
 * Gives the IDE update checker at most one plugin repository url. Sandboxed runs get none.
 * Otherwise the url is the configured updater url, or the bundled default if reading it throws.
 * For enterprise installs an s=ent parameter is appended, and an empty result yields no
 * repository.
 */
package com.syderix.sberai.lifecycle.plugin

import com.intellij.openapi.diagnostic.ControlFlowException
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.updateSettings.impl.UpdateSettingsProvider
import com.intellij.util.Urls
import com.syderix.sberai.service.settings.AppUrls
import com.syderix.sberai.service.settings.TellaVanProperties
import com.syderix.sberai.util.RuntimeUtils
import java.util.concurrent.CancellationException

/**
 * Points the IDE update service at the plugin repository of the configured updater url,
 * adding the enterprise selector when needed.
 */
class PluginUpdateSettingsProvider : UpdateSettingsProvider {

    companion object {
        private val logger = Logger.getInstance(PluginUpdateSettingsProvider::class.java)
    }

    override fun getPluginRepositories(): List<String> {

        if (RuntimeUtils.isRunInSandbox()) {
            logger.info("Sandboxed IDE run, skipping plugin updates")
            return emptyList()
        }

        // The selector is added before the empty check, but addSelectorIfNeeded leaves an empty
        // url empty, so the check still applies.
        val url = addSelectorIfNeeded(updaterUrl())

        if (url.isEmpty()) {
            logger.warn("Plugin repository url is not set!")
            return emptyList()
        }

        logger.info("Using plugin repository at $url")
        return listOf(url)
    }

    private fun updaterUrl(): String {
        return try {
            AppUrls.urls.updater
        } catch (e: Throwable) {
            // Cancellation and control-flow exceptions are rethrown so the platform can stop the
            // call; only other failures fall back to the default.
            if (e is ControlFlowException || e is CancellationException) throw e
            logger.warn("Failed to read the configured updater url, falling back to the bundled one", e)
            TellaVanProperties.defaultUpdaterUrl
        }
    }

    private fun addSelectorIfNeeded(url: String): String {
        return if (url.isNotEmpty() && TellaVanProperties.isEnterprise()) {
            // The url is parsed as already encoded, so its existing escapes stay unchanged when
            // s=ent is added.
            Urls.newFromEncoded(url).addParameters(mapOf("s" to "ent")).toExternalForm()
        } else {
            url
        }
    }

}
