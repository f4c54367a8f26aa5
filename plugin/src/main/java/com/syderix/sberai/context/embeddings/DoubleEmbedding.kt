/*
 * Holds a double-precision vector and compares vectors by cosine similarity. When both sides set
 * normalized, cosine skips computing the magnitudes.
 */
package com.syderix.sberai.context.embeddings

import java.util.Arrays
import kotlin.math.sqrt

data class DoubleEmbedding(val values: DoubleArray, val normalized: Boolean = false): TextEmbedding {
    override fun similarity(other: TextEmbedding): Double {
        // Throws ClassCastException when other is not a DoubleEmbedding.
        return cosine(other as DoubleEmbedding)
    }

    operator fun times(other: DoubleEmbedding): Double {
        requireSameDimension(this, other)
        return values.indices.sumOf { values[it] * other.values[it] }
    }

    private fun cosine(other: DoubleEmbedding): Double {
        requireSameDimension(this, other)
        val dot = this * other
        // For [3,4] with itself: dot 25, norm 5*5=25, result 1.0. The flag path treats both
        // vectors as unit length.
        val norm = if (normalized && other.normalized) 1.0 else sqrt(this * this) * sqrt(other * other)
        return dot / norm
    }

    // Equality and hash are based on the vector values only
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as DoubleEmbedding
        return Arrays.equals(values, other.values)
    }

    override fun hashCode(): Int = Arrays.hashCode(values)
}

/**
 * File-private, so it does not clash with the FloatEmbedding check of the same name.
 */
private fun requireSameDimension(thisRef: DoubleEmbedding, other: DoubleEmbedding) {
    require(thisRef.values.size == other.values.size) {
        "Embeddings must have the same dimension"
    }
}
