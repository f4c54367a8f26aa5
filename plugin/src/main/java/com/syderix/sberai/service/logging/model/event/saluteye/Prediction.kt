/*
 * Turns one TellaVanCompletion and its list position into a record whose fields are all strings,
 * written in snake case when Jackson serializes it.
 */
package com.syderix.sberai.service.logging.model.event.saluteye

import com.fasterxml.jackson.databind.PropertyNamingStrategies
import com.fasterxml.jackson.databind.annotation.JsonNaming
import com.syderix.sberai.completion.lookup.TellaVanCompletion
import com.syderix.sberai.util.string.StringUtils

/**
 * Jackson writes realProbability as real_probability, itemLength as item_length and linesQuantity
 * as lines_quantity.
 */
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy::class)
data class Prediction(
    val probability: String,
    val realProbability: String,
    val index: String,
    val itemLength: String,
    val linesQuantity: String,
    val shown: String,
    val analyzed: String,
) {
    companion object {
        /**
         * probability takes the completion's weight, while realProbability is kept apart;
         * itemLength counts characters, linesQuantity uses StringUtils.countLinesForMetric, and
         * index is the caller's position, so 0 becomes "0".
         */
        fun from(completion: TellaVanCompletion, index: Int) = Prediction(
            probability = completion.weight.toString(),
            realProbability = completion.realProbability.toString(),
            index = index.toString(),
            itemLength = completion.completion.length.toString(),
            linesQuantity = StringUtils.countLinesForMetric(completion.completion).toString(),
            shown = completion.shown.toString(),
            analyzed = completion.analyzed.toString(),
        )
    }
}
