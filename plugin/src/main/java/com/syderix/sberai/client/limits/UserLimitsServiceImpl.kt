/*
 * Fetches user limits over HTTP and returns them only when at least one limit is usable. The GET
 * goes to the configured limits URL with a JSON Accept header, a bearer token when one can be
 * obtained, and short timeouts. The client's get callback checks the status and body, then
 * deserializes; a non-200 status, a blank body or bad JSON each turn into null.
 */
package com.syderix.sberai.client.limits

import com.syderix.sberai.client.apache.httpclient.HttpClient
import com.syderix.sberai.client.auth.AuthService
import com.syderix.sberai.client.impl.ClientConfigurationProvider
import com.syderix.sberai.client.limits.model.UserLimitsResponse
import com.syderix.sberai.client.util.addAuthorizationBearer
import com.syderix.sberai.client.util.readBodyAsString
import com.syderix.sberai.client.util.ObjectMapperUtils
import org.apache.hc.client5.http.classic.methods.HttpGet
import org.apache.hc.client5.http.config.RequestConfig
import org.apache.hc.core5.http.HttpHeaders
import org.apache.hc.core5.http.HttpStatus
import org.apache.hc.core5.util.Timeout
import org.slf4j.LoggerFactory

/**
 * Fetches user limits from the configured limits URL; a missing URL or a failed request yields null.
 */
internal class UserLimitsServiceImpl(
    private val configuration: ClientConfigurationProvider,
    private val authService: AuthService,
    private val client: HttpClient,
) : UserLimitsService {

    override fun fetchLimits(): UserLimitsResponse? {
        val url = configuration.limitsUrl
        if (url.isBlank()) {
            return null
        }

        val request = HttpGet(url).apply {
            addHeader(HttpHeaders.ACCEPT, "application/json")
            // A failing token lookup is swallowed, and the request is then sent without an
            // Authorization header.
            runCatching { authService.getAccessToken() }
                .getOrNull()
                ?.let { addAuthorizationBearer(it) }
            config = REQUEST_CONFIG
        }

        return client.get(request) { response ->
            val body = response.readBodyAsString()
            if (response.code != HttpStatus.SC_OK || body.isBlank()) {
                logger.warn("Failed to fetch user limits: ${response.code}")
                return@get null
            }

            // Parse errors are logged and yield null, and a parsed response with no usable limit
            // also becomes null.
            runCatching {
                ObjectMapperUtils.getInstance().readValue(body, UserLimitsResponse::class.java)
            }
                .onFailure { logger.warn("Failed to parse user limits response", it) }
                .getOrNull()
                ?.takeIf { it.isUsable() }
        }
    }

    companion object {
        private val logger = LoggerFactory.getLogger(UserLimitsServiceImpl::class.java)

        /**
         * Waits up to 2 seconds for a pooled connection and 5 seconds for the response.
         */
        private val REQUEST_CONFIG = RequestConfig.custom()
            .setConnectionRequestTimeout(Timeout.ofSeconds(2))
            .setResponseTimeout(Timeout.ofSeconds(5))
            .build()
    }

}
