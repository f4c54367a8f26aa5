/*
 * Builds the connection settings the client SDK reads: endpoint URLs, timeouts, proxy, IDE and
 * plugin identity, account and device ids, and model names. Most URLs come from the AppUrls.urls
 * set; the config URL uses AppUrls.unifiedUrl, and the embeddings URL goes through its own lookup.
 * The property groups are assembled from AppSettingsService configuration, AppSettingsState,
 * TellaVanProperties, UserUtils and DeviceIdUtils. SDK feature queries are answered by mapping the
 * SDK feature's name onto the plugin's Feature entries.
 */
package com.syderix.sberai.api.impl

import com.intellij.openapi.application.ApplicationInfo
import com.intellij.openapi.application.ApplicationNamesInfo
import com.syderix.sberai.api.ProxyUtils
import com.syderix.sberai.client.AccountProperties
import com.syderix.sberai.client.ApplicationProperties
import com.syderix.sberai.client.ConnectionProperties
import com.syderix.sberai.client.DeviceProperties
import com.syderix.sberai.client.EmbeddingsProperties
import com.syderix.sberai.client.LoggingProperties
import com.syderix.sberai.client.PluginProperties
import com.syderix.sberai.client.RerankerProperties
import com.syderix.sberai.client.TelemetryProperties
import com.syderix.sberai.client.impl.InternalClientConfigurationProvider
import com.syderix.sberai.client.impl.SdkFeature
import com.syderix.sberai.service.settings.AppSettingsService
import com.syderix.sberai.service.settings.AppSettingsState
import com.syderix.sberai.service.settings.AppUrls
import com.syderix.sberai.service.settings.TellaVanProperties
import com.syderix.sberai.service.settings.model.Feature
import com.syderix.sberai.util.DeviceIdUtils
import com.syderix.sberai.util.UserUtils
import com.syderix.sberai.util.openapi.PluginUtils
import java.util.Locale

/**
 * Every property is a getter, so each read reflects the current settings rather than a value
 * captured at creation.
 */
class ClientConfigurationProviderImpl : InternalClientConfigurationProvider {

    /**
     * The config endpoint reads AppUrls.unifiedUrl, while every other endpoint below except
     * embeddings reads a field of AppUrls.urls.
     */
    override val configUrl: String get() = AppUrls.unifiedUrl
    override val authUrl: String get() = AppUrls.urls.auth
    override val authV2Url: String get() = AppUrls.urls.accountAuth
    override val chatUrl: String get() = AppUrls.urls.chat
    override val agentUrl: String get() = AppUrls.urls.agent
    override val logsUrl: String get() = AppUrls.urls.logger
    override val loadUrl: String get() = AppUrls.urls.load
    override val limitsUrl: String get() = AppUrls.urls.limits
    override val mlUrl: String get() = AppUrls.urls.model
    override val testSuiteUrl: String get() = AppUrls.urls.testSuite
    /**
     * Unlike the other endpoints, this one can be overridden through the registry.
     */
    override val embeddingsUrl: String get() = getEmbeddingsUrl()
    override val rerankerUrl: String get() = AppUrls.urls.reranker

    /**
     * The batch size is read from the events section of the application configuration, so a
     * changed configuration shows up on the next read.
     */
    override val telemetryProperties: TelemetryProperties
        get() = TelemetryProperties(
            url = AppUrls.urls.events,
            batchSize = AppSettingsService.getInstance().configuration.events.batchSize
        )

    /**
     * Connect timeouts come from TellaVanProperties, while the read timeout follows the
     * user-editable settings state.
     */
    override val connectionProperties: ConnectionProperties
        get() = ConnectionProperties(
            connectTimeoutMs = TellaVanProperties.connectTimeoutMs,
            connectionRequestTimeoutMs = TellaVanProperties.connectionRequestTimeoutMs,
            socketTimeoutMs = AppSettingsState.getInstance().timeout,
            proxy = ProxyUtils.configuredProxy
        )

    override val applicationProperties: ApplicationProperties
        get() {
            // The names instance is fetched once, so the full product name feeds both productName
            // and the product type check.
            val names = ApplicationNamesInfo.getInstance()
            return ApplicationProperties(
                productName = names.fullProductName,
                productVersion = ApplicationInfo.getInstance().fullVersion,
                productType = if (names.fullProductName.contains("GIGA IDE", ignoreCase = true)) {
                    // The match is a case-insensitive substring test on the full product name, so
                    // a name containing "giga ide" in any case gives GIGA_IDE.
                    ApplicationProperties.AppType.GIGA_IDE
                } else {
                    // Any other product name, including an empty one, falls back to IJ.
                    ApplicationProperties.AppType.IJ
                }
            )
        }

    /**
     * The plugin name is fixed, and a null plugin version is sent as an empty string rather than
     * null.
     */
    override val pluginProperties: PluginProperties
        get() = PluginProperties(
            name = "tellavan-plugin-jetbrains",
            version = PluginUtils.tellaVanPluginVersion.orEmpty()
        )

    /**
     * Both flags are read from Feature at the time of access, so toggling a feature changes the
     * next AccountProperties built.
     */
    override val accountProperties: AccountProperties
        get() = AccountProperties(
            userId = UserUtils.getUserId(),
            userName = UserUtils.getUserName(),
            accountEnabled = Feature.ACCOUNT.isEnabled,
            onPremEnabled = Feature.ON_PREM.isEnabled
        )

    /**
     * Device id and ndc are both fetched from DeviceIdUtils on every read.
     */
    override val deviceProperties: DeviceProperties
        get() = DeviceProperties(
            deviceId = DeviceIdUtils.getDeviceId(),
            ndc = DeviceIdUtils.getNdc()
        )

    override val loggingProperties: LoggingProperties
        get() = LoggingProperties(
            workerDelay = TellaVanProperties.loggerWorkerDelay
        )

    override val embeddingsProperties: EmbeddingsProperties
        get() = EmbeddingsProperties(model = getEmbeddingsModel())

    /**
     * The reranker model is passed positionally and comes from the reranker section of the
     * application configuration.
     */
    override val rerankerProperties: RerankerProperties
        get() = RerankerProperties(AppSettingsService.getInstance().configuration.reranker.model)

    /**
     * Whether code may be logged follows the LOG_CODE feature flag on each read.
     */
    override val logCode: Boolean get() = Feature.LOG_CODE.isEnabled
    /**
     * Only the language code of the JVM default locale is sent, for example "en".
     */
    override val displayLanguage: String get() = Locale.getDefault().language

    /**
     * Each call scans Feature.entries in order, so if two entries shared a featureName the first
     * one would decide the result.
     */
    override fun isFeatureEnabled(sdkFeature: SdkFeature): Boolean {
        // SDK features are matched to plugin features by name; a name with no matching Feature
        // counts as disabled.
        val feature = Feature.entries.firstOrNull { it.featureName == sdkFeature.featureName }
        return feature?.isEnabled ?: false
    }
}
