package com.syderix.sberai.context.embeddings

sealed interface TextEmbedding {
    fun similarity(other: TextEmbedding): Double
}

class DoubleEmbedding(val values: DoubleArray) : TextEmbedding {
    override fun similarity(other: TextEmbedding): Double {
        // Comparing with a FloatEmbedding throws IllegalArgumentException.
        require(other is DoubleEmbedding)
        requireSameDimension(this, other)
        // Plain dot product, which equals cosine similarity only for unit-length vectors.
        return values.indices.sumOf { i -> values[i] * other.values[i] }
    }
}

class FloatEmbedding(val values: FloatArray) : TextEmbedding {
    override fun similarity(other: TextEmbedding): Double {
        require(other is FloatEmbedding)
        requireSameDimension(this, other)
        // Each product is computed in Float precision, then widened before summing.
        return values.indices.sumOf { i -> (values[i] * other.values[i]).toDouble() }
    }
}

private fun requireSameDimension(thisRef: FloatEmbedding, other: FloatEmbedding) {
    require(thisRef.values.size == other.values.size) {
        "Embeddings must have the same dimension"
    }
}

private fun requireSameDimension(thisRef: DoubleEmbedding, other: DoubleEmbedding) {
    require(thisRef.values.size == other.values.size) {
        "Embeddings must have the same dimension"
    }
}
