package com.syderix.sberai.client.limits.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.databind.PropertyNamingStrategies
import com.fasterxml.jackson.databind.annotation.JsonNaming

/** Top-level user limits response. */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy::class)
data class UserLimitsResponse(
    val limits: List<UserLimit> = emptyList(),
) {

    /** Usable limits, in the order given by the server. */
    fun usableLimits(): List<UserLimit> = limits.filter { it.isUsable() }

    /** True when there is at least one usable limit to show. */
    fun isUsable(): Boolean = usableLimits().isNotEmpty()
}
