/*
 * Binds the auth endpoint's JSON reply, mapping snake_case keys such as access_token and
 * expires_in onto the fields and ignoring all other keys.
 */
package com.syderix.sberai.client.auth.v2

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.databind.PropertyNamingStrategies
import com.fasterxml.jackson.databind.annotation.JsonNaming

@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy::class)
@JsonIgnoreProperties(ignoreUnknown = true)
internal data class TokenResponse(val accessToken: String, val expiresIn: Int)
