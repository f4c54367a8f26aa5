/*
 * Token counts of an embeddings call, read from snake_case JSON keys; the explicit property names
 * match what the naming strategy would produce anyway.
 */
package com.syderix.sberai.client.embeddings.model

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.PropertyNamingStrategies
import com.fasterxml.jackson.databind.annotation.JsonNaming

@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy::class)
data class Usage(
    @JsonProperty("prompt_tokens")
    val promptTokens: Int,
    @JsonProperty("total_tokens")
    val totalTokens: Int,
)
