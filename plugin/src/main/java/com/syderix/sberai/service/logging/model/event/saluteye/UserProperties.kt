/*
 * Holds an optional login and client id that Jackson reads and writes under snake_case names such
 * as client_id.
 */
package com.syderix.sberai.service.logging.model.event.saluteye

import com.fasterxml.jackson.databind.PropertyNamingStrategies
import com.fasterxml.jackson.databind.annotation.JsonNaming

@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy::class)
data class UserProperties(
        var login: String? = null,
        var clientId: String? = null
)
