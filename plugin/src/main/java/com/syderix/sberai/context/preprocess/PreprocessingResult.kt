package com.syderix.sberai.context.preprocess

/**
 * The default relevance of 1 applies wherever no relevance is given.
 */
data class PreprocessingResult(
  val items: List<String>,
  val codebaseRelevance: Float = 1f, // 0.0 - absolutely not related, 1.0 - definitely related
)
