/*
 * Carries the model name, query text and document texts sent for reranking.
 */
package com.syderix.sberai.client.reranker.model

data class RerankerRequest(
    val model: String,
    val query: String,
    val documents: List<String>,
)
