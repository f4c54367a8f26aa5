/*
 * Opens the AI-Factory connect page in the browser with this device's id and a loopback redirect,
 * and revokes the user's key with an authenticated DELETE to the same configured endpoint. Both
 * paths read that endpoint from the account settings and throw IllegalArgumentException when it is
 * unset. Authorization runs on a private IO scope with a single job slot, while logout blocks the
 * caller. Each path ends with a settings refresh, which for authorization comes through
 * AiFactoryCallbackHandler.
 */
package com.syderix.sberai.aifactory

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.syderix.sberai.api.TellaVanClientService
import com.syderix.sberai.api.ProxyUtils
import com.syderix.sberai.client.ConnectionProperties
import com.syderix.sberai.client.apache.httpclient.HttpClient
import com.syderix.sberai.client.util.addAuthorizationBearer
import com.syderix.sberai.service.settings.AppSettingsService
import com.syderix.sberai.service.settings.AppSettingsState
import com.syderix.sberai.service.settings.TellaVanProperties
import com.syderix.sberai.util.DeviceIdUtils
import com.syderix.sberai.util.URIUtils
import com.syderix.sberai.util.openapi.BuiltInServerUrls
import com.syderix.sberai.util.provider.BrowserProvider
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.apache.http.client.utils.URIBuilder
import java.net.URI

/**
 * AI-Factory service which can be used in two ways:
 *
 * - get api key for current user via connect-AI-Factory
 * - remove api key for current user (logout)
 */
@Service
class AiFactoryRequestService : Disposable {

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later authorize calls
     * still work until dispose cancels everything.
     */
    private val scope = CoroutineScope(
        SupervisorJob() +
                Dispatchers.IO +
                CoroutineName("AI Factory key fetcher")
    )

    /**
     * Holds the last authorize launch, checked under the instance lock to reject overlapping
     * requests.
     */
    private var job: Job? = null

    override fun dispose() {
        scope.cancel()
    }

    fun authorize() {
        synchronized(this) {
            if (job?.isActive == true) {
                logger.warn("Fetcher is busy!")
                return
            }

            // The URL is built inside the coroutine, so a missing AI-Factory URL fails there and
            // not in the caller.
            job = scope.launch {
                BrowserProvider.connectAiFactory(createCallbackUrl())
            }
        }
    }

    fun buildSignInUrl(): URI {
        return createCallbackUrl()
    }

    fun logout() {
        val settingsService = AppSettingsService.getInstance()
        val aiFactoryUrl = requireNotNull(
            URIUtils.run { settingsService.configuration.account.connectAiFactory.toAbsoluteURI() }
        ) {
            "AI-Factory url is not specified!"
        }

        // The current client session's token, sent as a Bearer header to revoke the key.
        val accessToken = TellaVanClientService.client.auth().getAccessToken()

        // A short-lived client is built for each logout with the plugin's timeouts and proxy, and
        // closed by use after the request.
        HttpClient(
            ConnectionProperties(
                connectTimeoutMs = TellaVanProperties.connectTimeoutMs,
                connectionRequestTimeoutMs = TellaVanProperties.connectionRequestTimeoutMs,
                socketTimeoutMs = AppSettingsState.getInstance().timeout,
                proxy = ProxyUtils.configuredProxy
            )
        ).use { client ->
            val result = client.delete(aiFactoryUrl) {
                addAuthorizationBearer(accessToken)
            }

            logger.info("Logout response $result")
            // Runs for any returned response, because the result is only logged and never checked.
            settingsService.fetchSettingsAsync()
        }
    }

    private fun createCallbackUrl(): URI {
        val settingsService = AppSettingsService.getInstance()
        val aiFactoryUrl = requireNotNull(
            URIUtils.run { settingsService.configuration.account.connectAiFactory.toAbsoluteURI() }
        ) {
            "AI-Factory url is not specified!"
        }

        val callbackUrl = BuiltInServerUrls.loopbackUrl(AiFactoryCallbackHandler.SERVICE_NAME)
        val deviceCode = DeviceIdUtils.getDeviceId()
        // The device id goes in as code and the loopback URL as redirect_url, both query-encoded
        // by URIBuilder.
        val fullUrl = URIBuilder(aiFactoryUrl)
            .addParameter("code", deviceCode)
            .addParameter("redirect_url", callbackUrl.toString())
            .build()

        logger.info("Using url of \"${fullUrl}\"")

        return fullUrl
    }

    companion object {

        private val logger = Logger.getInstance(AiFactoryRequestService::class.java)
    }
}
