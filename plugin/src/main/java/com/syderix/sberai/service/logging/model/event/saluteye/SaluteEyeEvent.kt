/*
 * Common envelope for a logged event. It holds fixed user, device, session, app and OS fields,
 * plus a typed payload in eventProperties. Jackson writes all of them with snake_case names, such
 * as event_properties.
 */
package com.syderix.sberai.service.logging.model.event.saluteye

import com.fasterxml.jackson.databind.PropertyNamingStrategies
import com.fasterxml.jackson.databind.annotation.JsonNaming

@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy::class)
data class SaluteEyeEvent<T : SaluteEyeEventProperties>(
    val userId: String,
    val deviceId: String,
    val sessionId: Long,
    val eventType: String,
    val time: Long,
    val appVersion: String,
    val appName: String,
    val osName: String,
    val osVersion: String,
    val language: String,
    val eventId: Long,
    val eventProperties: T,
    val userProperties: UserProperties,
)
