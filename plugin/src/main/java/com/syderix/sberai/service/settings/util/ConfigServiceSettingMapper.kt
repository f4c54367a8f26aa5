/*
 * Builds one SettingsResponse from a map of raw JSON strings keyed by configuration type id. Each
 * entry is parsed on its own with the shared Jackson mapper. A missing key or a failed parse gives
 * a default value (empty Urls, list or map) instead of throwing. So one bad entry leaves the other
 * settings intact.
 */
package com.syderix.sberai.service.settings.util

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.ObjectMapper
import com.syderix.sberai.service.settings.model.SettingsResponse
import com.syderix.sberai.service.settings.model.SettingsResponse.ChatModel
import com.syderix.sberai.service.settings.model.SettingsResponse.Plugin
import com.syderix.sberai.service.settings.model.SettingsResponse.Plugins
import com.syderix.sberai.service.settings.model.SettingsResponse.Urls
import com.syderix.sberai.service.settings.service.ConfigurationType
import com.syderix.sberai.util.ObjectMapperUtils

class ConfigServiceSettingMapper {

    private val objectMapper: ObjectMapper = ObjectMapperUtils.getInstance()

    fun mapConfigServiceSettingsToSettingsResponse(setting: Map<String, String>): SettingsResponse {
        // Urls() is used both when the key is absent and when parsing fails, because getOrNull
        // turns the failure into null.
        val urls = setting[ConfigurationType.URLS.id]
            ?.let { str -> runCatching { objectMapper.readValue(str, Urls::class.java) }.getOrNull() }
            ?: Urls()

        val features = setting[ConfigurationType.FEATURE.id]
            ?.let { str ->
                runCatching { objectMapper.readValue(str, object : TypeReference<List<String>>() {}) }.getOrNull()
            } ?: emptyList()
        // All feature names go into a single Plugin as a mutable copy.
        val plugins = Plugins(Plugin(features.toMutableList()))

        val chatModels = setting[ConfigurationType.MODEL.id]
            ?.let { str ->
                runCatching { objectMapper.readValue(str, object : TypeReference<List<ChatModel>>() {}) }.getOrNull()
            } ?: emptyList()

        val experiments = setting[ConfigurationType.EXPERIMENTS.id]
            ?.let { str ->
                runCatching { objectMapper.readValue(str, object : TypeReference<List<String>>() {}) }.getOrNull()
            } ?: emptyList()

        // If the properties entry fails to parse, the map is empty and both sizes below take their
        // defaults.
        val properties = setting[ConfigurationType.PROPERTIES.id]
            ?.let { str ->
                runCatching { objectMapper.readValue(str, object : TypeReference<Map<String, String>>() {}) }
                    .getOrNull()
            } ?: emptyMap()
        // A missing key falls back to 400; for example, {"max_context_size":"1000"} gives 1000
        // here and 400 for the right context size.
        val maxContextSize = properties["max_context_size"]?.toInt() ?: 400
        val maxRightContextSize = properties["max_right_context_size"]?.toInt() ?: 400

        return SettingsResponse(plugins, urls, chatModels, experiments, maxContextSize, maxRightContextSize)
    }
}
