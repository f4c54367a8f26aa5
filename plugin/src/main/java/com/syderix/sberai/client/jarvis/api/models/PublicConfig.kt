/*
 * Jackson-mapped model pairing a required plugin state with a required list of feedback items,
 * both read and written under snake_case JSON keys.
 */
package com.syderix.sberai.client.jarvis.api.models

import com.fasterxml.jackson.annotation.JsonProperty

data class PublicConfig (

    @get:JsonProperty("plugin_state")
    val pluginState: PluginState,

    @get:JsonProperty("feedback")
    val feedback: kotlin.collections.List<FeedbackItemInner>
) {

    /**
     * Each constant maps to its lowercase JSON string through its JsonProperty name.
     */
    enum class PluginState(val value: kotlin.String) {

        @JsonProperty(value = "active") ACTIVE("active"),
        @JsonProperty(value = "deprecated") DEPRECATED("deprecated"),
        @JsonProperty(value = "blocked") BLOCKED("blocked")
    }
}
