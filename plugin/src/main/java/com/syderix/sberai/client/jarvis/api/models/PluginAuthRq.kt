/*
 * Builds the plugin authentication request body from a device code, the environment and plugin
 * names and versions, a login and a locale, each written under its snake_case JSON name.
 */
package com.syderix.sberai.client.jarvis.api.models

import com.fasterxml.jackson.annotation.JsonProperty

data class PluginAuthRq(
    @get:JsonProperty("device_code")
    val deviceCode: String,
    @get:JsonProperty("env_name")
    val envName: String,
    @get:JsonProperty("env_version")
    val envVersion: String,
    @get:JsonProperty("plugin_name")
    val pluginName: String,
    @get:JsonProperty("plugin_version")
    val pluginVersion: String,
    @get:JsonProperty("login")
    val login: String,
    @get:JsonProperty("locale")
    val locale: Locale,
) {
    enum class Locale(val value: String) {
        @JsonProperty("ru")
        RU("ru"),

        @JsonProperty("eng")
        ENG("eng"),
    }
}
