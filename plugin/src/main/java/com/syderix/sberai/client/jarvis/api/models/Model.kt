/*
 * Jackson-mapped description of one model: a required name and description, plus an optional
 * system message, API, plugin-side, capability, owner and URL details, all of which default to
 * null.
 */
package com.syderix.sberai.client.jarvis.api.models

import com.fasterxml.jackson.annotation.JsonProperty
import java.net.URI

data class Model (
        @get:JsonProperty(value = "model")
        val model: String,

@get:JsonProperty(value = "description")
        val description: String,

@get:JsonProperty(value = "default_system_message")
        val defaultSystemMessage: String? = null,

@get:JsonProperty(value = "ai_api")
        val aiApi: ModelAIApi? = null,

@get:JsonProperty(value = "plugin_side")
        val pluginSide: ModelPluginSide? = null,

@get:JsonProperty(value = "capabilities")
        val capabilities: ModelCapabilities? = null,

@get:JsonProperty(value = "owner")
        val owner: Model.Owner? = null,

@get:JsonProperty(value = "url")
        val url: URI? = null
) {
    /**
     * Values: tellavan,cloud
     */
    enum class Owner(val value: String) {
    @JsonProperty(value = "tellavan") TELLAVAN("tellavan"),@JsonProperty(value = "cloud") CLOUD("cloud");
    }
}
