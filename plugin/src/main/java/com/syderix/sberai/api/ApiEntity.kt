package com.syderix.sberai.api

/**
 * Entity for communication with chat
 */
data class ApiEntity(
    val text: String?,
    val code: String?,
    val rawContent: String?
)
