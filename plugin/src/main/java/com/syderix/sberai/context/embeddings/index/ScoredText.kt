/*
 * Pairs a SearchableId with a similarity score held as a Double.
 */
package com.syderix.sberai.context.embeddings.index

data class ScoredText(
    val id: SearchableId,
    val similarity: Double
)
