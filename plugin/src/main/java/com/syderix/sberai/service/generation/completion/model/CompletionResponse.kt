/*
 * Body of a completion response, read from JSON by Jackson. Every field has a default, so any
 * field missing from the JSON keeps its Kotlin default.
 */
package com.syderix.sberai.service.generation.completion.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.databind.PropertyNamingStrategies
import com.fasterxml.jackson.databind.annotation.JsonNaming
import com.syderix.sberai.service.generation.common.Prediction

/**
 * Unknown JSON fields are ignored rather than failing the parse, and snake_case keys map to these
 * names, for example total_time to totalTime and rag_gh to ragGh.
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
