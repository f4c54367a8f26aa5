/*
 * Holds a single-precision vector and compares vectors by cosine similarity, always computing both
 * magnitudes. Equality and hash use the array contents, unlike the data class default for arrays.
 */
package com.syderix.sberai.context.embeddings

import java.util.Arrays
import kotlin.math.sqrt

data class FloatEmbedding(val values: FloatArray): TextEmbedding {
    override fun similarity(other: TextEmbedding): Double {
        // Throws ClassCastException when other is not a FloatEmbedding.
        return cosine(other as FloatEmbedding)
    }

    operator fun times(other: FloatEmbedding): Double {
        requireSameDimension(this, other)
        // The products and their sum stay in Float precision; only the final total is widened to
        // Double.
        return values.indices.map { values[it] * other.values[it] }.sum().toDouble()
    }

    private fun cosine(other: FloatEmbedding): Double {
        requireSameDimension(this, other)
        val dot = this * other
        val norm = sqrt(this * this) * sqrt(other * other)
        return dot / norm
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as FloatEmbedding
        return Arrays.equals(values, other.values)
    }

    override fun hashCode(): Int = Arrays.hashCode(values)
}

private fun requireSameDimension(thisRef: FloatEmbedding, other: FloatEmbedding) {
    require(thisRef.values.size == other.values.size) {
        "Embeddings must have the same dimension"
    }
}
