/*
 * Fetches and caches access tokens for one scope from two auth endpoints: a form-encoded
 * client-credentials request to the auth URL, and a JSON device request to the account-auth URL.
 * getAutoVersionAccessToken picks the second when the ACCOUNT feature is on, and the second falls
 * back to the first when its URL is not configured. Each getter reuses its cached token until it
 * is close to expiry or its configured URL changes, and only then posts a new request. Failures
 * are logged, and the previous token, possibly null, is returned. The getters are synchronized on
 * the instance, so concurrent callers share one refresh.
 */
package com.syderix.sberai.service.auth

import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.core.type.TypeReference
import com.intellij.openapi.application.ApplicationNamesInfo
import com.intellij.openapi.diagnostic.Logger
import com.syderix.sberai.service.generation.common.AuthV2Request
import com.syderix.sberai.service.notification.error.PluginWarningNotification
import com.syderix.sberai.service.settings.AppSettingsService
import com.syderix.sberai.service.settings.AppSettingsState
import com.syderix.sberai.service.settings.AppUrls
import com.syderix.sberai.service.settings.model.Feature
import com.syderix.sberai.util.DeviceIdUtils
import com.syderix.sberai.util.ObjectMapperUtils
import com.syderix.sberai.util.UserUtils
import com.syderix.sberai.util.client.RestClient
import org.apache.http.HttpStatus
import org.apache.http.client.entity.UrlEncodedFormEntity
import org.apache.http.client.config.RequestConfig
import org.apache.http.client.methods.CloseableHttpResponse
import org.apache.http.client.methods.HttpPost
import org.apache.http.entity.ContentType
import org.apache.http.entity.StringEntity
import org.apache.http.message.BasicNameValuePair
import org.apache.http.util.EntityUtils
import java.io.UnsupportedEncodingException
import java.time.Duration
import java.time.Instant
import java.util.Base64
import java.util.Objects

/**
 * The scope goes only into the form body of the first request; each instance keeps its own
 * separate cache.
 */
class TokenService(private val scope: String) {
    private val objectMapper = ObjectMapperUtils.getInstance()
    /**
     * lastToken, expires and lastUrl are written together only after a reply parses, so they
     * describe the same response.
     */
    private var lastToken: String? = null
    private var lastTokenV2: String? = null
    private var expires: Instant? = null
    private var expiresV2: Instant? = null
    private var lastUrl: String? = null
    private var lastUrlV2: String? = null
    /**
     * Holds the most recent non-200 status from either endpoint; a later success does not clear
     * it.
     */
    private var lastStatus: Int? = null

    /**
     * Both getters lock this instance, and the lock is reentrant, so accessTokenV2 can call
     * accessToken while already holding it.
     */
    @Synchronized
    fun getAutoVersionAccessToken(): String? =
        if (AppSettingsService.getInstance().isFeatureEnabled(Feature.ACCOUNT)) accessTokenV2
        else accessToken

    val accessToken: String?
        @Synchronized
        get() {
            // A null settings state throws here, outside the try, so it reaches the caller instead
            // of being logged.
            val settings = Objects.requireNonNull(AppSettingsState.getInstance().getState())
            if (!needRefresh(settings)) {
                return lastToken
            }
            // On a non-200 reply the body is still handed to the parser; if it is not a token
            // response, the exception lands in the catch below and the cached token is returned
            // unchanged.
            try {
                val config = AppSettingsState.getInstance().toFastCallRequestConfig()
                val rs = RestClient.getInstance().post(buildAuthRequest(AppUrls.urls.auth, config)) { response: CloseableHttpResponse ->
                    if (response.statusLine.statusCode != HttpStatus.SC_OK) {
                        lastStatus = response.statusLine.statusCode
                        logger.debug(response.entity.toString())
                    }
                    objectMapper.readValue(
                        EntityUtils.toString(response.entity),
                        TokenResponse::class.java
                    )
                }
                lastToken = rs.token
                // Expiry counts from local receipt time. For example, expires_in 1800 received at
                // T gives T+1800s, and needRefresh asks for a new token once under 60 seconds
                // remain, around T+1740s.
                expires = Instant.now().plusSeconds(rs.expiresIn.toLong())
                lastUrl = AppUrls.urls.auth
                logger.info("Access token obtained")
            } catch (ex: Exception) {
                logger.warn(ex)
            }
            return lastToken
        }

    private val accessTokenV2: String?
        @Synchronized
        get() {
            val settings = Objects.requireNonNull(AppSettingsState.getInstance().getState())
            // An empty account-auth URL, or the literal text "null", counts as not configured, so
            // the first endpoint's token is used instead.
            if (AppUrls.urls.accountAuth.isEmpty() || AppUrls.urls.accountAuth == "null") {
                return accessToken
            }
            if (!needRefreshV2(settings)) {
                return lastTokenV2
            }
            try {
                val config = AppSettingsState.getInstance().toFastCallRequestConfig()
                val rs = RestClient.getInstance().post(buildAuthRequestV2(AppUrls.urls.accountAuth, config)) { response: CloseableHttpResponse ->
                    if (response.statusLine.statusCode != HttpStatus.SC_OK) {
                        lastStatus = response.statusLine.statusCode
                        val notification =
                             if (response.entity.toString() == "License is not active")
                                 PluginWarningNotification("TellaVan: License is not active", "Лицензия не активна. Пожалуйста, обратитесь к администратору сервиса TellaVan")
                             else if (response.entity.toString() == "Limit Reached")
                                 PluginWarningNotification("TellaVan: Limit Reached", "Превышен лимит активных пользователей в рамках приобретенной лицензии. Пожалуйста, обратитесь к администратору сервиса TellaVan")
                             else PluginWarningNotification("TellaVan: Error", "Ошибка получения информации о лицензии. Пожалуйста, обратитесь к администратору сервиса TellaVan")
                        // The warning chosen above is shown only when the ON_PREM feature is
                        // enabled; otherwise only the debug log records the failure.
                        if (Feature.ON_PREM.isEnabled) {
                            notification.notify(null)
                        }
                        logger.debug(response.entity.toString())
                    }
                    objectMapper.readValue(
                        EntityUtils.toString(response.entity),
                        TokenResponse::class.java
                    )
                }
                // Token, expiry and URL are stored before the segments are decoded, so a decode
                // error that reaches the catch below still leaves the new token cached.
                lastTokenV2 = rs.token
                expiresV2 = Instant.now().plusSeconds(rs.expiresIn.toLong())
                lastUrlV2 = AppUrls.urls.accountAuth
                // Decode each token segment and take user_id from the one that carries it
                for (line in lastTokenV2!!.split(".")) {
                    // A segment that is not valid base64url throws out of the loop to the outer
                    // catch. One that decodes but is not a JSON object yields null and is skipped.
                    // If several segments hold user_id, the last one wins.
                    val decodedLine = String(Base64.getUrlDecoder().decode(line), Charsets.UTF_8)
                    val typeReference = object : TypeReference<Map<String, Any>>() {}
                    val userIdMap = try {
                        ObjectMapperUtils.getInstance().readValue(decodedLine, typeReference)
                    } catch (ex: Exception) {
                        null
                    }
                    if (userIdMap != null && userIdMap.containsKey("user_id")) {
                        UserUtils.setUserId(userIdMap["user_id"]?.toString())
                    }
                }
                logger.info("Access V2 token obtained")
            } catch (ex: Exception) {
                logger.warn(ex)
            }
            return lastTokenV2
        }

    /**
     * Reads accessToken only so that it may update lastStatus, then reports the plugin as
     * activated unless the last recorded failure was 404, which may also have come from the V2
     * request.
     */
    val isPluginActivated: Boolean
        get() {
            accessToken
            return lastStatus == null || lastStatus != 404
        }

    @Throws(UnsupportedEncodingException::class)
    private fun buildAuthRequest(url: String, cfg: RequestConfig): HttpPost {
        val httpPost = HttpPost(url).apply {
            config = cfg
        }
        // With ON_PREM enabled, both client credentials get the "onprem-" prefix; otherwise they
        // are sent without it.
        val onpremPrefix = ("onprem-".takeIf { Feature.ON_PREM.isEnabled } ?: "")

        val nameValuePairs =
            mutableListOf(
                BasicNameValuePair("scope", scope),
                BasicNameValuePair("client_id", onpremPrefix + "jetbrains-plugin"),
                BasicNameValuePair("client_secret", onpremPrefix + "jetbrains-plugin"),
                BasicNameValuePair("grant_type", "client_credentials")
            )

        httpPost.entity = UrlEncodedFormEntity(nameValuePairs)
        return httpPost
    }

    @Throws(JsonProcessingException::class)
    private fun buildAuthRequestV2(url: String, cfg: RequestConfig): HttpPost {
        val httpPost = HttpPost(url).apply {
            config = cfg
        }
        // The body is AuthV2Request serialized to JSON with a fixed client identifier, device id,
        // ndc and the IDE product name. The user name is included only with ON_PREM enabled and is
        // null otherwise.
        httpPost.entity = StringEntity(
            objectMapper.writeValueAsString((AuthV2Request(
                "jetbrains-plugin",
                deviceId,
                ndc,
                ApplicationNamesInfo.getInstance().fullProductName,
                UserUtils.getUserName().takeIf {
                    Feature.ON_PREM.isEnabled
                })
            )),
            ContentType.APPLICATION_JSON
        )
        return httpPost
    }

    /**
     * A refresh is needed when nothing is cached, when the auth URL differs from the one the token
     * came from, or when under 60 seconds remain. Duration.toSeconds goes negative once the expiry
     * has passed, so an expired token also refreshes.
     */
    private fun needRefresh(settings: AppSettingsState): Boolean {
        return (lastToken == null
                || expires == null
                || AppUrls.urls.auth != lastUrl
                || Duration.between(Instant.now(), expires).toSeconds() < 60
                )
    }

    /**
     * Same rule as needRefresh, applied to the account-auth URL and the V2 cache.
     */
    private fun needRefreshV2(settings: AppSettingsState): Boolean {
        return (lastTokenV2 == null
                || expiresV2 == null
                || AppUrls.urls.accountAuth != lastUrlV2
                || Duration.between(Instant.now(), expiresV2).toSeconds() < 60
                )
    }

    /**
     * Read from DeviceIdUtils each time a V2 request is built; nothing is cached here.
     */
    private val deviceId: String
        get() {
            return DeviceIdUtils.getDeviceId()
        }

    private val ndc: String
        get() {
            return DeviceIdUtils.getNdc()
        }

    companion object {
        private val logger = Logger.getInstance(
            TokenService::class.java
        )
    }
}
