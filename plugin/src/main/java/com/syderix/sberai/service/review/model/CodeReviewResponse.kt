/*
 * Maps a code review JSON reply to review result strings plus timing figures and a node type, read
 * from snake_case fields, with unknown fields ignored.
 */
package com.syderix.sberai.service.review.model

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

@JsonIgnoreProperties(ignoreUnknown = true)
data class CodeReviewResponse @JsonCreator(mode = JsonCreator.Mode.PROPERTIES) constructor(
    val result: List<String>,
    @JsonProperty("total_time") val totalTime: Double,
    @JsonProperty("auth_time") val authTime: Double,
    @JsonProperty("request_time") val requestTime: Double,
    @JsonProperty("node_type") val nodeType: Int
)
