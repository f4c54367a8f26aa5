/*
 * Groups twelve string fields of a code-help event and implements SaluteEyeEventProperties, so an
 * instance can be passed wherever that interface is accepted.
 */
package com.syderix.sberai.service.logging.model.event

import com.fasterxml.jackson.databind.PropertyNamingStrategies
import com.fasterxml.jackson.databind.annotation.JsonNaming
import com.syderix.sberai.service.logging.model.event.saluteye.SaluteEyeEventProperties

/**
 * Jackson writes each property name in snake_case, so totalChars becomes total_chars and abFlag
 * becomes ab_flag in JSON.
 */
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy::class)
data class AICodeHelpEvent(
    val totalChars: String,
    val aiChars: String,
    val pastedChars: String,
    val manualChars: String,
    val helpNonePasted: String,
    val helpWithPasted: String,
    val metricVersion: String,
    val abFlag: String,
    val hypothesisName: String,
    val completionDisabled: String,
    val pluginVersion: String,
    val language: String,
) : SaluteEyeEventProperties
