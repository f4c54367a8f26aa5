package com.syderix.sberai.widget.toolWindow.chat.util

import com.intellij.openapi.fileTypes.FileType
import com.syderix.sberai.client.chat.model.CodeSnippet

/**
 * Контент для диффа
 */
data class CodeDiffContent(
    val originalCodeSnippet: CodeSnippet,
    val newCode: String,
    val fileType: FileType
)
