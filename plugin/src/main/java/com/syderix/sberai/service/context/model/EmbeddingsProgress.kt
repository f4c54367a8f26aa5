/*
 * Wraps a single integer progress value for JSON exchange.
 */
package com.syderix.sberai.service.context.model

data class EmbeddingsProgress(
    val progress: Int
)
