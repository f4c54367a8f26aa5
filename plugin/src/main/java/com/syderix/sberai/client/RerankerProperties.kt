/*
 * Reranker settings whose only field names the model to use.
 */
package com.syderix.sberai.client

data class RerankerProperties(
    val model: String
)
