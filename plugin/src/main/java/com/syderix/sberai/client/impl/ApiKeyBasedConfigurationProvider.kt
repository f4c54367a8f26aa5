/*
 * Supplies client endpoints, properties and feature flags from a base64 JSON API key and a remote
 * configuration fetched on demand. The key is decoded at construction. Before configuration is
 * set, configUrl and authUrl fall back to URLs inside the key, and feature checks fall back to a
 * bootstrap list; none of these triggers a fetch. Account and device values never depend on
 * configuration at all. Every other endpoint or model property goes through runIfInitialized,
 * whose first use invokes configFetcher and then requires configuration to have been assigned by
 * it.
 */
package com.syderix.sberai.client.impl

import com.syderix.sberai.client.AccountProperties
import com.syderix.sberai.client.DeviceProperties
import com.syderix.sberai.client.EmbeddingsProperties
import com.syderix.sberai.client.LoggingProperties
import com.syderix.sberai.client.PluginProperties
import com.syderix.sberai.client.RerankerProperties
import com.syderix.sberai.client.TelemetryProperties
import com.syderix.sberai.client.config.model.Configuration

abstract class ApiKeyBasedConfigurationProvider(
    apiKey: String,
    private val configFetcher: () -> Configuration,
) : InternalClientConfigurationProvider,
    MutableConfigurationProvider {
    /**
     * Decoded at construction, so an empty or malformed key makes the constructor throw before
     * anything else runs.
     */
    private val apiKeyData = apiKey.validate()

    /**
     * Unset until assigned through the mutable provider; every read below checks isInitialized
     * first, because reading it unset throws UninitializedPropertyAccessException.
     */
    override lateinit var configuration: Configuration

    override val pluginProperties: PluginProperties =
        PluginProperties(
            apiKeyData.serviceName,
            clientVersion,
        )

    override val loggingProperties: LoggingProperties = LoggingProperties()

    /**
     * Readable before loading: uses the URL from the key until configuration exists, and never
     * triggers a fetch.
     */
    override val configUrl: String
        get() =
            if (this::configuration.isInitialized) {
                configuration.configService.url
            } else {
                apiKeyData.configUrl
            }

    override val authUrl: String
        get() = if (this::configuration.isInitialized) configuration.auth.url else apiKeyData.authUrl

    override val authV2Url: String
        get() = runIfInitialized { configuration.auth.accountUrl }

    override val chatUrl: String
        get() = runIfInitialized { configuration.chat.url }

    override val agentUrl: String
        get() = runIfInitialized { configuration.agent.url }

    override val logsUrl: String
        get() = runIfInitialized { configuration.logger.url }

    /**
     * Optional sections: a missing load, limits or testSuite entry yields an empty string rather
     * than null.
     */
    override val loadUrl: String
        get() = runIfInitialized { configuration.load?.url ?: "" }

    override val limitsUrl: String
        get() = runIfInitialized { configuration.limits?.url ?: "" }

    override val mlUrl: String
        get() = runIfInitialized { configuration.completion.url }

    override val testSuiteUrl: String
        get() = runIfInitialized { configuration.testSuite?.url ?: "" }

    override val embeddingsUrl: String
        get() = runIfInitialized { configuration.embeddings.url }

    override val rerankerUrl: String
        get() = runIfInitialized { configuration.reranker.url }

    /**
     * Rebuilt on each read; key values win, otherwise the stored device prefs are used, and both
     * flags are fixed to false.
     */
    override val accountProperties: AccountProperties
        get() {
            return AccountProperties(
                apiKeyData.clientId ?: UserDevicePrefs.userId,
                apiKeyData.login ?: UserDevicePrefs.userName,
                false,
                false,
            )
        }

    override val deviceProperties: DeviceProperties
        get() {
            return DeviceProperties(
                deviceId = apiKeyData.deviceCode ?: UserDevicePrefs.deviceId,
                ndc = apiKeyData.ndc ?: UserDevicePrefs.ndc,
            )
        }

    override val embeddingsProperties: EmbeddingsProperties
        get() = runIfInitialized { EmbeddingsProperties(model = configuration.embeddings.model) }

    override val rerankerProperties: RerankerProperties
        get() = runIfInitialized { RerankerProperties(model = configuration.reranker.model) }

    override val telemetryProperties: TelemetryProperties
        get() = runIfInitialized { TelemetryProperties(configuration.events.url, configuration.events.batchSize) }

    override fun isFeatureEnabled(sdkFeature: SdkFeature): Boolean {
        return isEnabled(sdkFeature)
    }

    /**
     * Does not fetch. Before loading, only TELEMETRY counts as enabled, so any other feature
     * returns false until configuration is set; matching compares featureName strings.
     */
    private fun isEnabled(sdkFeature: SdkFeature): Boolean {
        val enabledFeatures =
            if (this::configuration.isInitialized) {
                configuration.features
            } else {
                BOOTSTRAP_ENABLED_FEATURES
            }
        return enabledFeatures.contains(sdkFeature.featureName)
    }

    // Triggers the configuration fetch on first use, then runs [call] against the loaded configuration.
    private fun <T> runIfInitialized(call: () -> T): T {
        if (!this::configuration.isInitialized) {
            // The return value is ignored; the fetch must set configuration as a side effect for
            // the check below to pass.
            configFetcher.invoke()
        }
        // Throws IllegalStateException when the fetch returned normally yet left configuration
        // unset.
        check(this::configuration.isInitialized) { "Configuration was not yet loaded" }
        return call.invoke()
    }

    companion object {
        private val BOOTSTRAP_ENABLED_FEATURES = listOf(SdkFeature.TELEMETRY).map { it.featureName }
    }
}
