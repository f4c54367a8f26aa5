/*
 * Holds optional authorization request fields, all null by default. Jackson maps camelCase
 * properties to snake_case keys, for example clientId to client_id.
 */
package com.syderix.sberai.service.generation.common

import com.fasterxml.jackson.databind.PropertyNamingStrategies
import com.fasterxml.jackson.databind.annotation.JsonNaming

@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy::class)
data class AuthV2Request(
    var clientId: String? = null,
    var deviceCode: String? = null,
    var ndc: String? = null,
    var ide: String? = null,
    var login: String? = null
)
