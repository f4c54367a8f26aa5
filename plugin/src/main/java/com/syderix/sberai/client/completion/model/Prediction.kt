/*
 * Models one suggested completion text with its probabilities, built from snake_case JSON through
 * the annotated constructor. Ordering sorts by text and then by probability, while equality and
 * hashing use the text alone.
 */
package com.syderix.sberai.client.completion.model

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.databind.PropertyNamingStrategies
import com.fasterxml.jackson.databind.annotation.JsonNaming

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy::class)
data class Prediction @JsonCreator(mode = JsonCreator.Mode.PROPERTIES) constructor(
  val str: String = "",
  val probability: Double = 0.0,
  val realProbability: Double = 0.0
) : Comparable<Prediction> {

  /**
   * For example, "ab" sorts before "b". Two "ab" entries with probabilities 0.2 and 0.7 compare as
   * -1, even though equals treats them as the same.
   */
  override fun compareTo(other: Prediction): Int {
    return if (str == other.str) {
      probability.compareTo(other.probability)
    } else {
      str.compareTo(other.str)
    }
  }

  // Equality and hashing depend on the predicted text only
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false
    return str == (other as Prediction).str
  }

  override fun hashCode(): Int = str.hashCode()
}
