/*
 * Holds the decoded load snapshot as a list of per-model metrics, which defaults to empty when the
 * key is absent.
 */
package com.syderix.sberai.client.inference.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.databind.PropertyNamingStrategies
import com.fasterxml.jackson.databind.annotation.JsonNaming

/**
 * Unknown JSON fields are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy::class)
data class InferenceLoadResponse(
    val metrics: List<ModelMetric> = emptyList(),
)
