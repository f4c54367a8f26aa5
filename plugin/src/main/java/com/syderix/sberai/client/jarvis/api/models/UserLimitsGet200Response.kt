/*
 * Jackson-mapped response body carrying a required list of usage limits under the limits key.
 */
package com.syderix.sberai.client.jarvis.api.models

import com.fasterxml.jackson.annotation.JsonProperty

data class UserLimitsGet200Response (

    @get:JsonProperty("limits")
    val limits: kotlin.collections.List<UsageLimit>
)
