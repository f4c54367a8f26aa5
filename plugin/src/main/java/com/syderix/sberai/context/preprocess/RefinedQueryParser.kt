/*
 * Turns a model's refined-query reply into items and a relevance score.
 */
package com.syderix.sberai.context.preprocess

interface RefinedQueryParser {
  fun parse(query: String): PreprocessingResult
}
