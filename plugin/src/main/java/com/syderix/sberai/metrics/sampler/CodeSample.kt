/*
 * Holds one sample: offset, actual and proposed text, and their normalized distance.
 */
package com.syderix.sberai.metrics.sampler

data class CodeSample(
  val offset: Int,
  val actual: String,
  val proposed: String,
  val levNorm: Double,
)
