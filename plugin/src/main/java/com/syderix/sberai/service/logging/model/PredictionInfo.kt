/*
 * Pairs an item's text with its probability as one immutable value.
 */
package com.syderix.sberai.service.logging.model

data class PredictionInfo(val itemText: String, val probability: Double)
