package com.syderix.sberai.service.settings.service

import com.fasterxml.jackson.databind.ObjectMapper
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.syderix.sberai.service.auth.TokenService
import com.syderix.sberai.service.auth.TokenServices
import com.syderix.sberai.service.settings.model.SettingsResponse
import com.syderix.sberai.service.settings.service.rest.request.MultipleConfigsRequest
import com.syderix.sberai.service.settings.service.rest.response.MultipleConfigsResponse
import com.syderix.sberai.service.settings.util.ConfigServiceSettingMapper
import com.syderix.sberai.util.ObjectMapperUtils
import com.syderix.sberai.util.client.RestClient
import com.syderix.sberai.util.openapi.Notifier

import org.apache.http.HttpStatus
import org.apache.http.client.methods.HttpPost
import org.apache.http.entity.ContentType
import org.apache.http.entity.StringEntity
import org.apache.http.util.EntityUtils

/**
 * Service responsible for fetching settings from configuration service.
 */
class ConfigurationSettingsService(
    private val tokenService: TokenService = TokenServices.MODEL,
    private val configServiceSettingMapper: ConfigServiceSettingMapper = ConfigServiceSettingMapper(),
    private val notifier: Notifier = Notifier(),
) {
    private val objectMapper: ObjectMapper = ObjectMapperUtils.getInstance()

    /**
     * Retrieves settings from the specified configuration URL and configuration IDs and converts them to SettingsResponse.
     *
     * @param configUrl The URL of the configuration.
     * @param configIds The list of configuration IDs.
     * @return The settings as SettingsResponse.
     * @throws RuntimeException If failed to load the configuration service.
     */
    fun loadConfigurationSettings(
        configUrl: String,
        configIds: List<String>,
    ): SettingsResponse {
        // If the response repeats an id, associate keeps the last content for it.
        val settings = fetchSettings(configUrl, configIds).configurations.associate { it.id to it.content }
        // fetchSettings turns every failure into an empty list, so an empty map is the only
        // failure signal here. It also covers a successful reply with no configurations.
        if (settings.isEmpty()) {
            throw RuntimeException("Failed to load configuration from configuration service")
        }

        return configServiceSettingMapper.mapConfigServiceSettingsToSettingsResponse(settings)
    }

    /**
     * Retrieves settings from the specified configuration URL and configuration IDs.
     *
     * @param configUrl The URL of the configuration.
     * @param configIds The list of configuration IDs.
     * @return The settings as a map of configuration ID to content.
     */
    fun loadExperimentSettings(
        configUrl: String,
        configIds: List<String>,
    ): Map<String, String> = fetchSettings(configUrl, configIds).configurations.associate { it.id to it.content }

    /**
     * Fetches the settings from the configuration service.
     *
     * @param configUrl The URL of the configuration.
     * @param configIds The list of configuration IDs.
     * @return The [MultipleConfigsResponse] containing the configurations, or an empty one
     * if there was a problem loading the configuration.
     */
    private fun fetchSettings(
        configUrl: String,
        configIds: List<String>,
    ): MultipleConfigsResponse {
        // Any Throwable, including token errors, a non-200 status and parse errors, is logged and
        // becomes an empty response. Callers never see the exception.
        return try {
            val httpPost = HttpPost(configUrl)
            val configRequest = objectMapper.writeValueAsString(
                MultipleConfigsRequest(
                    configIds,
                    SERVICE_NAME,
                )
            )
            // The token is requested anew for each fetch.
            httpPost.addHeader("Authorization", "Bearer ${tokenService.getAutoVersionAccessToken()}")
            httpPost.entity = StringEntity(configRequest, ContentType.APPLICATION_JSON)
            RestClient.getInstance().post(httpPost) { response ->
                if (response.statusLine.statusCode == HttpStatus.SC_OK) {
                    val responseStr = EntityUtils.toString(response.entity)
                    // The full response body is passed to the notifier before it is parsed.
                    notifier.info("MultipleConfigsResponse: $responseStr")
                    objectMapper.readValue(responseStr, MultipleConfigsResponse::class.java)
                } else {
                    // This is caught below and becomes an empty response.
                    throw Exception("Failed to load configuration")
                }
            }
        } catch (e: Throwable) {
            logger.warn("There was a problem loading the configuration: ${e.message}")
            return MultipleConfigsResponse(emptyList())
        }
    }

    companion object {
        /**
         * Sent in every request body as the service name.
         */
        private const val SERVICE_NAME = "tellavan-jetbrains-plugin"
        private val logger = Logger.getInstance(ConfigurationSettingsService::class.java)

        /**
         * Retrieves the singleton instance of the [ConfigurationSettingsService].
         *
         * @return The ConfigurationSettingsService instance.
         */
        fun getInstance(): ConfigurationSettingsService {
            return ApplicationManager.getApplication().getService(ConfigurationSettingsService::class.java)
        }
    }
}
