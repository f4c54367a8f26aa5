package com.syderix.sberai.ctxmngr.bm25

/**
 * Data class to represent a document score
 */
data class Score(
    val index: Int,
    val score: Double,
)
