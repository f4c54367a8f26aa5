/*
 * Carries an error report's last action and event list, which Jackson serializes with snake_case
 * property names.
 */
package com.syderix.sberai.service.logging.model.event.saluteye

import com.fasterxml.jackson.databind.PropertyNamingStrategies
import com.fasterxml.jackson.databind.annotation.JsonNaming

@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy::class)
data class PluginErrorEvent(val lastAction: String, val events: List<String>): SaluteEyeEventProperties
