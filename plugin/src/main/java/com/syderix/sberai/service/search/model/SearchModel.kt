package com.syderix.sberai.service.search.model

/**
 * Модель представляющая элемент результата поиска
 */
data class SearchModel(
    val filename: String,
    val row: Int,
    val column: Int,
    val probability: Double
)
