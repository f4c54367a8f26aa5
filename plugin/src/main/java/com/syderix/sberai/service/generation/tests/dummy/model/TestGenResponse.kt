/*
 * Model reply holding predictions plus timing fields. Jackson maps the snake_case names, ignores
 * unknown properties, and leaves missing fields at the defaults shown.
 */
package com.syderix.sberai.service.generation.tests.dummy.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.syderix.sberai.service.generation.common.Prediction

@JsonIgnoreProperties(ignoreUnknown = true)
data class TestGenResponse(
    var predictions: List<Prediction> = emptyList(),
    var time: Double = 0.0,
    @JsonProperty("total_time")
    var totalTime: Double = 0.0,
    @JsonProperty("node_type")
    val nodeType: Int = 0
)
