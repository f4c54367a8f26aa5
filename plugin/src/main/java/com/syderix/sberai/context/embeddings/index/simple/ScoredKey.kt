package com.syderix.sberai.context.embeddings.index.simple

/**
 * A key found by a nearest-neighbour search, with its cosine similarity to the query.
 */
data class ScoredKey<K>(val key: K, val similarity: Double)
