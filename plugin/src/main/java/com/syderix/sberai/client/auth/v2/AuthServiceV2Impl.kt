/*
 * Gets and caches an access token by posting a JSON description of the device, product, plugin and
 * account to the configured auth URL, or to a per-call override. Every token lookup goes through
 * the synchronized accessToken. It reuses the cached TokenInfo while that token matches the URL
 * and has more than 10 seconds left; otherwise it posts a new request. A non-200 reply stores a
 * sign-in URL from a response header, sends sign-in and, for on-prem accounts, license events,
 * then fails. A 200 reply is parsed, cached and reported. The boolean checks wrap this in
 * runCatching, so failures become false.
 */
package com.syderix.sberai.client.auth.v2

import com.syderix.sberai.client.ApplicationProperties
import com.syderix.sberai.client.ClientEventHandler
import com.syderix.sberai.client.FailedToObtainTokenException
import com.syderix.sberai.client.TellaVanClientException
import com.syderix.sberai.client.TellaVanClientResponseException
import com.syderix.sberai.client.TellaVanClientTimeoutException
import com.syderix.sberai.client.SignInUpdate
import com.syderix.sberai.client.TokenObtained
import com.syderix.sberai.client.TraceInfo
import com.syderix.sberai.client.UserNotification
import com.syderix.sberai.client.UserPropertyUpdate
import com.syderix.sberai.client.apache.httpclient.HttpClient
import com.syderix.sberai.client.auth.AuthService
import com.syderix.sberai.client.auth.TokenUtils
import com.syderix.sberai.client.impl.ClientConfigurationProvider
import com.syderix.sberai.client.jarvis.api.models.PluginAuthRq
import com.syderix.sberai.client.util.addTraceInfo
import com.syderix.sberai.client.util.ObjectMapperUtils
import com.syderix.sberai.client.util.readBodyAsString
import java.net.SocketTimeoutException
import java.time.Duration
import java.time.Instant
import org.apache.hc.client5.http.classic.methods.HttpPost
import org.apache.hc.core5.http.ContentType
import org.apache.hc.core5.http.io.entity.StringEntity
import org.slf4j.LoggerFactory

class AuthServiceV2Impl(
    private val configuration: ClientConfigurationProvider,
    private val eventHandler: ClientEventHandler,
    private val httpClient: HttpClient,
) : AuthService {
    /**
     * Cached token tied to the URL it came from. isValid truncates the remaining time to whole
     * seconds, so a token with 10.9s left counts as 10 and is refreshed.
     */
    data class TokenInfo(val token: String, val expires: Instant, val url: String) {
        fun isValid(url: String): Boolean = (this.url == url) &&
                Duration.between(Instant.now(), expires).toSeconds() > 10
    }

    /**
     * Written only inside the synchronized accessToken; null until the first successful request.
     */
    private var lastToken: TokenInfo? = null

    override var signInUrl: String? = null
        get() = synchronized(this) { field }
        private set

    companion object {
        private val logger = LoggerFactory.getLogger(AuthServiceV2Impl::class.java)
        const val SIGNIN_GITVERSE_HEADER = "X-Signin-Gitverse"
    }

    private val targetUrl get() = configuration.authUrl

    override fun getAccessToken(urlOverride: String?): String {
        return accessToken(urlOverride)
            ?: throw FailedToObtainTokenException()
    }

    /**
     * Unlike isAuthorized, this logs the failure before reporting false.
     */
    override fun isPluginActivated(): Boolean {
        return runCatching {
            accessToken(null)
        }.onFailure {
            logger.warn("Failed to get access token during plugin activation check", it)
        }.getOrNull() != null
    }

    override fun isAuthorized(): Boolean {
        return runCatching { getAccessToken() }.isSuccess
    }

    @Synchronized
    private fun accessToken(urlOverride: String?): String? {
        val url = urlOverride ?: targetUrl
        // Cache hit: the stored token belongs to this URL and is not near expiry, so no request is
        // made.
        if (!needRefresh(url)) {
            return lastToken?.token
        }
        // Cleared so that a sign-in URL from an earlier failure does not outlive a successful
        // refresh.
        signInUrl = null
        val result = runCatching {
            val rs = httpClient.post(buildAuthRequest(url)) {
                val statusCode = it.code
                val rawResponse = it.readBodyAsString()
                if (statusCode != 200) {
                    // The first non-empty header value wins; null when the header is absent or
                    // every value is empty.
                    signInUrl = it.getHeaders(SIGNIN_GITVERSE_HEADER)
                        .firstOrNull { it.value.isNotEmpty() }?.value
                    eventHandler.handle(
                        SignInUpdate(
                            signInUrl,
                            statusCode,
                            rawResponse.ifBlank { null }
                        )
                    )
                    // The exact body text picks the notification; any other body, blank included,
                    // maps to LicenseError.
                    if (configuration.accountProperties.onPremEnabled) {
                        val update = when (rawResponse) {
                            "License is not active" -> UserNotification.LicenseIsNotActive
                            "Limit Reached" -> UserNotification.LimitReached
                            else -> UserNotification.LicenseError
                        }
                        eventHandler.handle(update)
                    }
                    logger.debug(rawResponse)
                    // Throwing here skips parsing and caching, so lastToken keeps its old value,
                    // which needRefresh still rejects next time.
                    throw TellaVanClientResponseException(statusCode, "Request failed")
                }
                ObjectMapperUtils.getInstance()
                    .readValue(
                        rawResponse,
                        TokenResponse::class.java
                    )
            }
            // A blank token raises IllegalStateException, which the mapping below wraps in
            // FailedToObtainTokenException.
            check(rs.accessToken.isNotBlank()) { "Check failed." }
            val accessToken = rs.accessToken
            // Expiry is counted from local time after the reply, e.g. expires_in 3600 gives now
            // plus one hour, of which the last 10 seconds are not reused.
            val expires = Instant.now().plusSeconds(rs.expiresIn.toLong())
            lastToken = TokenInfo(accessToken, expires, url)
            TokenUtils.extractUserId(rs.accessToken)?.let {
                eventHandler.handle(UserPropertyUpdate.Id(it))
            }
            eventHandler.handle(TokenObtained)
        }
        result.onSuccess { logger.info("Access token obtained") }
        result.onFailure { exception ->
            logger.warn("Failed to get access token", exception)
            // Client exceptions pass through unchanged, socket timeouts become timeout exceptions,
            // and anything else, such as a JSON parse error, becomes FailedToObtainTokenException.
            throw when (exception) {
                is TellaVanClientException -> exception
                is SocketTimeoutException -> TellaVanClientTimeoutException(exception)
                else -> FailedToObtainTokenException(exception)
            }
        }
        // Reached only after success, when lastToken has just been set.
        return lastToken?.token
    }

    private fun buildAuthRequest(authUrl: String): HttpPost {
        val postAuth = HttpPost(authUrl).apply {
            addTraceInfo(TraceInfo())
            val mapper = ObjectMapperUtils.getInstance()
            // A missing product version or user name is sent as an empty string, and a display
            // language of "ru" or "rus" selects Russian, anything else English.
            val rq = PluginAuthRq(
                deviceCode = configuration.deviceProperties.deviceId,
                envName = when (configuration.applicationProperties.productType) {
                    ApplicationProperties.AppType.GIGA_IDE -> "gigaide"
                    else -> "jetbrains"
                },
                envVersion = configuration.applicationProperties.productVersion ?: "",
                pluginName = configuration.pluginProperties.name,
                pluginVersion = configuration.pluginProperties.version,
                login = configuration.accountProperties.userName ?: "",
                locale = when (configuration.displayLanguage) {
                    in setOf("ru", "rus") -> PluginAuthRq.Locale.RU
                    else -> PluginAuthRq.Locale.ENG
                }
            )
            entity = StringEntity(mapper.writeValueAsString(rq), ContentType.APPLICATION_JSON)
        }
        return postAuth
    }

    /**
     * True when there is no cached token, or it belongs to another URL, or it is near expiry.
     */
    private fun needRefresh(url: String): Boolean = lastToken?.isValid(url) != true
}
