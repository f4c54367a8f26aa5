/*
 * Pairs an item's text with a probability value in an immutable data class.
 */
package com.syderix.sberai.service.logging.model

data class PredictionInfo(
    val itemText: String,
    val probability: Double,
)
