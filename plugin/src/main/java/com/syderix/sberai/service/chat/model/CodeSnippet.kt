/*
 * Holds a code range from one file, or the whole file.
 */
package com.syderix.sberai.service.chat.model

data class CodeSnippet(
    val filePath: String,
    val from: Int,
    val to: Int,
    val code: String,
    val isFullFile: Boolean,
)
