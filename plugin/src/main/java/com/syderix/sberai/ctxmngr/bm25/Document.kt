package com.syderix.sberai.ctxmngr.bm25

/**
 * Data class to represent a document
 */
data class Document(
    val length: Int,
    val termFrequency: Map<String, Int>,
)
