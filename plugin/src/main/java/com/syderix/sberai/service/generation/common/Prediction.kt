/*
 * Holds one predicted string with two probability scores. Jackson reads it from snake_case keys
 * such as real_probability, ignores unknown keys and defaults missing ones. Ordering uses text
 * first, then probability. Equality and hashing use the text alone, so two equal predictions can
 * still sort apart.
 */
package com.syderix.sberai.service.generation.common

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.databind.PropertyNamingStrategies
import com.fasterxml.jackson.databind.annotation.JsonNaming

@JsonNaming(value = PropertyNamingStrategies.SnakeCaseStrategy::class)
@JsonIgnoreProperties(ignoreUnknown = true)
data class Prediction @JsonCreator(mode = JsonCreator.Mode.PROPERTIES) constructor(val str: String = "",
                      val probability: Double = 0.0,
                      val realProbability: Double = 0.0) : Comparable<Prediction> {

    /**
     * With the same text, lower probability sorts first, so "ab" at 0.2 comes before "ab" at 0.9.
     * realProbability never takes part in the order.
     */
    override fun compareTo(other: Prediction): Int {
        return if (str == other.str)
            probability.compareTo(other.probability)
        else
            str.compareTo(other.str)
    }

    // Predictions are equal when their text matches; probabilities are ignored.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Prediction

        if (str != other.str) return false

        return true
    }

    override fun hashCode(): Int {
        return str.hashCode()
    }
}
