/*
 * Fetches a SettingsResponse from a URL through the shared RestClient, authorised with a bearer
 * token from the token service. Any failure shows a warning notification and is rethrown to the
 * caller.
 */
package com.syderix.sberai.service.settings

import com.fasterxml.jackson.databind.ObjectMapper
import com.syderix.sberai.service.auth.TokenService
import com.syderix.sberai.service.auth.TokenServices
import com.syderix.sberai.service.settings.model.SettingsResponse
import com.syderix.sberai.util.ObjectMapperUtils
import com.syderix.sberai.util.client.RestClient
import com.syderix.sberai.util.openapi.Notifier
import java.nio.charset.StandardCharsets
import org.apache.http.client.methods.HttpGet
import org.apache.http.util.EntityUtils

class AppSettingsRequestService(
    private val notifier: Notifier = Notifier(),
    private val objectMapper: ObjectMapper = ObjectMapperUtils.getInstance(),
    private val tokenService: TokenService = TokenServices.MODEL
) {

    private var cachedResponse: SettingsResponse? = null

    fun getSettingsResponse(url: String): SettingsResponse {
        val httpRequest = buildSettingsRequest(url)
        return try {
            RestClient.getInstance().get<SettingsResponse>(httpRequest) {
                val responseEntity = it.entity
                // Only status 200 is parsed as JSON. Any other status, such as 401, makes the raw
                // body text the message of an IllegalStateException.
                val settingsResponse = if (it.statusLine.statusCode == 200) {
                    val responseBodyString =
                        String(responseEntity.content.readAllBytes(), StandardCharsets.UTF_8)
                    objectMapper.readValue(responseBodyString, SettingsResponse::class.java)
                } else {
                    val message = EntityUtils.toString(responseEntity)
                    throw IllegalStateException(message)
                }
                // Set only after a successful parse.
                cachedResponse = settingsResponse
                return@get settingsResponse
            }
        } catch (e: Exception) {
            // This also catches the IllegalStateException for non-200 replies, so the user is
            // warned while the caller still gets the failure.
            notifier.warning("Exception during settings request executing: $e")
            throw e
        }
    }

    private fun buildSettingsRequest(url: String): HttpGet {
        val httpGet = HttpGet(url)
        // The token is read each time a request is built.
        httpGet.addHeader("Authorization", "Bearer ${tokenService.getAutoVersionAccessToken()}")
        httpGet.addHeader("Content-Type", "application/json")
        return httpGet
    }
}
