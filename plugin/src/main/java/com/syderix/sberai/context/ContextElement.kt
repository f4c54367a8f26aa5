package com.syderix.sberai.context

/**
 * Represents a contextual item of development project.
 */
data class ContextElement(
    val id: String,
    val name: String,
    val type: String,
    val relevanceScore: Float,
    val path: String,
    val content: String,
    val language: String,
    val isFile: Boolean,
    val from: Int,
    val to: Int
)
