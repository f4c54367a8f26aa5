package com.syderix.sberai.client

/** A null model leaves the model out of embedding requests. */
data class EmbeddingsProperties(
    val model: String?
)
