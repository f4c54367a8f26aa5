/*
 * Defines a closed set of text embeddings, each comparable to another through a similarity score.
 */
package com.syderix.sberai.context.embeddings

/**
 * Being sealed, implementations must be declared in this package and module.
 */
sealed interface TextEmbedding {
    fun similarity(other: TextEmbedding): Double
}
