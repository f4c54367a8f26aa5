/*
 * Describes one model's load figures, decoded from snake_case JSON keys such as tokens_per_second.
 */
package com.syderix.sberai.client.inference.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.databind.PropertyNamingStrategies
import com.fasterxml.jackson.databind.annotation.JsonNaming

/**
 * Unknown fields are ignored, and absent ones default to empty strings or 0.0, so partial entries
 * still decode.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy::class)
data class ModelMetric(
    val id: String = "",
    val name: String = "",
    val status: String = "",
    val tokensPerSecond: Double = 0.0,
    val avgTimeToFirstTokenSeconds: Double = 0.0,
    val ttftP50Seconds: Double = 0.0,
    val ttftP90Seconds: Double = 0.0,
    val ttftP95Seconds: Double = 0.0,
)
