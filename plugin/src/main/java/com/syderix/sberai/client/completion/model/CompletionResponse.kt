/*
 * Carries a completion reply parsed by Jackson, where snake_case keys such as total_time fill the
 * camelCase properties and any missing key leaves its default.
 */
package com.syderix.sberai.client.completion.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.databind.PropertyNamingStrategies
import com.fasterxml.jackson.databind.annotation.JsonNaming

/**
 * Unknown keys are skipped. Because predictions is a Set, entries with the same str collapse into
 * one, since Prediction.equals compares only the text.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy::class)
data class CompletionResponse(
  var predictions: Set<Prediction> = emptySet(),
  var time: Double = 0.0,
  var totalTime: Double = 0.0,
  val nodeType: Int = 0,
  val incompleteScope: Boolean = false,
  val ragGh: Boolean = false,
  val ragSources: String? = null,
  val usedFlags: List<String> = emptyList()
)
