/*
 * Declares conversion of a list of texts into a list of float vectors.
 */
package com.syderix.sberai.context.embeddings

interface EmbeddingsService {
    fun embed(texts: List<String>): List<FloatArray>
}
