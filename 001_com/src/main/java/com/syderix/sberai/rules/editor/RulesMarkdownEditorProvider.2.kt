package com.syderix.sberai.rules.editor

import com.intellij.openapi.vfs.VirtualFile

internal const val MD_EDITOR_PROVIDER_ID = "markdown-preview-editor"

/**
 * Extension check is case-sensitive, so "NOTES.MD" is not markdown.
 */
fun VirtualFile.isMarkdown(): Boolean =
    extension == "md"

fun VirtualFile.isRule(): Boolean =
    isMarkdown() && path.contains("/.tellavan/rules/")
