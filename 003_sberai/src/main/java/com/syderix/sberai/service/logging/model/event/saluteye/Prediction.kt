/*
 * Flattens one completion candidate and its list position into an all-string record for event
 * logging; Jackson writes the field names in snake case.
 */
package com.syderix.sberai.service.logging.model.event.saluteye

import com.fasterxml.jackson.databind.PropertyNamingStrategies
import com.fasterxml.jackson.databind.annotation.JsonNaming
import com.syderix.sberai.completion.lookup.TellaVanCompletion
import com.syderix.sberai.util.string.StringUtils

@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy::class)
data class Prediction(
    val probability: String,
    val realProbability: String,
    val index: String,
    val itemLength: String,
    val linesQuantity: String,
    val shown: String,
    val analyzed: String
) {
    companion object {
        /**
         * Probability holds the completion's weight, not realProbability; itemLength counts
         * characters, so completion "ab\ncd" at index 0 gives "5" and "0".
         */
        fun from(c: TellaVanCompletion, index: Int) = Prediction(
            c.weight.toString(),
            c.realProbability.toString(),
            index.toString(),
            c.completion.length.toString(),
            StringUtils.countLinesForMetric(c.completion).toString(),
            c.shown.toString(),
            c.analyzed.toString()
        )
    }
}
