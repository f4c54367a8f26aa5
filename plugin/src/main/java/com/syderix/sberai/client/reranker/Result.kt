package com.syderix.sberai.client.reranker

/**
 * Represents a single ranking result.
 *
 * @property index The index of the result.
 * @property relevanceScore The score of document-query pair.
 * @property document The resulted document.
 */
data class Result(val index: Int, val relevanceScore: Double, val document: String?)
