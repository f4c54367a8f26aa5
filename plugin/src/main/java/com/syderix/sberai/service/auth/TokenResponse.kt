/*
 * Maps an auth endpoint's JSON reply to the token and its lifetime in seconds, ignoring any other
 * fields.
 */
package com.syderix.sberai.service.auth

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

@JsonIgnoreProperties(ignoreUnknown = true)
data class TokenResponse(
    @JsonProperty("access_token")
    var token: String,
    @JsonProperty("expires_in")
    var expiresIn: Int
)
