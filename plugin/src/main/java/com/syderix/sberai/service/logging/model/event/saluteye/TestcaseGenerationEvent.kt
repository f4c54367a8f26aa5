/*
 * Payload for a test-case generation event that records language, interruption, elapsed editor
 * time and the expected, received, compiled, successful, shown, analyzed and deleted quantities.
 * It fills SaluteEyeEvent's eventProperties.
 */
package com.syderix.sberai.service.logging.model.event.saluteye

import com.fasterxml.jackson.databind.PropertyNamingStrategies
import com.fasterxml.jackson.databind.annotation.JsonNaming

/**
 * Snake case writes timeInEditor as time_in_editor.
 */
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy::class)
data class TestcaseGenerationEvent(
    val language: String,
    val isInterrupted: Boolean,
    val expectedQuantity: Int,
    val receivedQuantity: Int,
    val compiledQuantity: Int,
    val successQuantity: Int,
    val shownQuantity: Int,
    val analyzedQuantity: Int,
    val deletedQuantity: Int,
    val timeInEditor: Long,
) : SaluteEyeEventProperties
