package com.syderix.sberai.client.chat.model

/**
 * Code taken from a file: lines [from]..[to] (0-based), or the whole file when [isFullFile].
 */
data class CodeSnippet(
    val filePath: String,
    val from: Int,
    val to: Int,
    val code: String,
    val isFullFile: Boolean,
    val language: String? = null,
)
