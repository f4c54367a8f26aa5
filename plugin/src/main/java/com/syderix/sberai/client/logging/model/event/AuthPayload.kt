/*
 * Telemetry payload for authentication events; every field is optional and defaults to null, and
 * Jackson serializes names in snake_case, so previousState becomes previous_state.
 */
package com.syderix.sberai.client.logging.model.event

import com.fasterxml.jackson.databind.PropertyNamingStrategies
import com.fasterxml.jackson.databind.annotation.JsonNaming

@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy::class)
data class AuthPayload(
    val source: String? = null,
    val previousState: String? = null,
    val reason: String? = null,
    val errorCode: String? = null,
    val errorMessage: String? = null,
) : TelemetryEventPayload
