/*
 * Holds one scored entry from a reranker reply, with an index, a relevance score and optional
 * document text.
 */
package com.syderix.sberai.client.reranker.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.databind.PropertyNamingStrategies
import com.fasterxml.jackson.databind.annotation.JsonNaming

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy::class)
data class RerankerResult(
    val index: Int,
    val relevanceScore: Double,
    val document: String?,
)
