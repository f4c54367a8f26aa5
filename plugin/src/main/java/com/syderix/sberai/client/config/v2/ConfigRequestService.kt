/*
 * Fetches a BaseConfig from the configured config URL with an HTTP GET and returns it paired with
 * that URL. The public getConfig first sends the request with whatever access token is at hand,
 * and sends it without authorization when the token is empty or fetching it throws. A 401 reply is
 * turned into UnauthorizedException carrying the auth URL header. The caller catches it, resolves
 * that URL against the config URL and fetches a fresh token for a single retry.
 */
package com.syderix.sberai.client.config.v2

import com.syderix.sberai.client.TellaVanClientResponseException
import com.syderix.sberai.client.TraceInfo
import com.syderix.sberai.client.UnauthorizedException
import com.syderix.sberai.client.apache.httpclient.HttpClient
import com.syderix.sberai.client.auth.AuthService
import com.syderix.sberai.client.impl.ClientConfigurationProvider
import com.syderix.sberai.client.jarvis.api.models.BaseConfig
import com.syderix.sberai.client.util.Headers
import com.syderix.sberai.client.util.addAuthorizationBearer
import com.syderix.sberai.client.util.addTraceInfo
import com.syderix.sberai.client.util.aiCodeSdkLogger
import com.syderix.sberai.client.util.getHeaderValue
import com.syderix.sberai.client.util.readBodyAsString
import com.syderix.sberai.client.util.ObjectMapperUtils

import java.net.URI

import org.apache.hc.client5.http.classic.methods.HttpGet

class ConfigRequestService(
    private val configuration: ClientConfigurationProvider,
    private val authService: AuthService,
    private val httpClient: HttpClient
) {

    fun getConfig(trace: TraceInfo): Pair<String, BaseConfig> {
        return try {
            // An empty or unavailable token means the request goes without authorization
            val token = runCatching { authService.getAccessToken().takeIf { it.isNotEmpty() } }.getOrNull()
            getConfig(trace, token)
        } catch (e: UnauthorizedException) {
            // Only one retry is made: if this second attempt also gets 401, its
            // UnauthorizedException reaches the caller.
            getConfig(trace, authService.getAccessToken(getOverrideUrl(e.authUrl)))
        }
    }

    private fun getOverrideUrl(relativeUrl: String): String? {
        return try {
            val base = URI.create(configuration.configUrl)
            // Relative resolution follows java.net.URI rules, e.g. base "/a/b/config" with "token"
            // gives "/a/b/token", while "/token" replaces the whole path.
            val resolved = base.resolve(relativeUrl)
            resolved.toString()
        } catch (e: Exception) {
            null
        }
    }

    private fun getConfig(trace: TraceInfo, token: String?): Pair<String, BaseConfig> {
        val url = configuration.configUrl
        val get = HttpGet(url)
        get.addTraceInfo(trace)
        if (token != null) {
            get.addAuthorizationBearer(token)
        }
        return httpClient.get(get) { response ->
            val rawResponse = response.readBodyAsString()
            // The body is logged before the status check, so error replies are logged too.
            aiCodeSdkLogger.debug(rawResponse)
            if (response.code == 401) {
                throw UnauthorizedException(response.getHeaderValue(Headers.X_AUTHORIZATION_URL) ?: "")
            } else if (response.code != 200) {
                throw TellaVanClientResponseException(response.code, rawResponse)
            }
            // The URL actually requested is returned with the parsed config.
            Pair(
                url,
                ObjectMapperUtils.getInstance().readValue(rawResponse, BaseConfig::class.java)
            )
        }
    }
}
