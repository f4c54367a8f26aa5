/*
 * Holds the access token and its expires_in value from plugin authentication.
 */
package com.syderix.sberai.client.jarvis.api.models

import com.fasterxml.jackson.annotation.JsonProperty

data class PluginAuth(
    @get:JsonProperty("access_token")
    val accessToken: String,
    @get:JsonProperty("expires_in")
    val expiresIn: Long,
)
