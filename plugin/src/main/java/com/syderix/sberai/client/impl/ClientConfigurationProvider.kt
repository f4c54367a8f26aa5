/*
 * Declares what the client reads from its host: endpoint URLs, grouped request properties, two
 * plain settings and feature flags. The plug-in's own provider implements an opt-in marked
 * subtype, and a module-internal helper gives feature checks a function form.
 */
package com.syderix.sberai.client.impl

import com.syderix.sberai.client.AccountProperties
import com.syderix.sberai.client.ApplicationProperties
import com.syderix.sberai.client.ConnectionProperties
import com.syderix.sberai.client.DeviceProperties
import com.syderix.sberai.client.EmbeddingsProperties
import com.syderix.sberai.client.LoggingProperties
import com.syderix.sberai.client.PluginProperties
import com.syderix.sberai.client.RerankerProperties
import com.syderix.sberai.client.TelemetryProperties
import com.syderix.sberai.client.optin.InternalTellaVanApi

/**
 * Everything the client reads from its host: endpoint URLs and request properties. Read on every
 * use, so changes take effect at once.
 */
interface ClientConfigurationProvider {
    val configUrl: String
    val authUrl: String
    val authV2Url: String
    val chatUrl: String
    val agentUrl: String
    val logsUrl: String
    val loadUrl: String
    val limitsUrl: String
    val mlUrl: String
    val testSuiteUrl: String
    val embeddingsUrl: String
    val rerankerUrl: String
    val telemetryProperties: TelemetryProperties
    /**
     * TellaVanClientImpl reads this once when it builds its HTTP client, whereas ChatServiceImpl,
     * for one, reads its URL on every request.
     */
    val connectionProperties: ConnectionProperties
    val applicationProperties: ApplicationProperties
    val pluginProperties: PluginProperties
    val accountProperties: AccountProperties
    val deviceProperties: DeviceProperties
    val loggingProperties: LoggingProperties
    val embeddingsProperties: EmbeddingsProperties
    val rerankerProperties: RerankerProperties
    val logCode: Boolean
    val displayLanguage: String

    fun isFeatureEnabled(sdkFeature: SdkFeature): Boolean
}

/** Provider implemented by the plug-in itself. */
@InternalTellaVanApi
interface InternalClientConfigurationProvider : ClientConfigurationProvider

/**
 * Function form of isFeatureEnabled for code in this module; it adds no logic of its own.
 */
internal fun isEnabled(feature: SdkFeature, configuration: ClientConfigurationProvider): Boolean =
    configuration.isFeatureEnabled(feature)
