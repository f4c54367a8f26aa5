@file:JvmName("SubagentsMarkdownEditorProviderKt")

package com.syderix.sberai.subagents.editor

import com.intellij.openapi.vfs.VirtualFile

/** ID for the default markdown preview editor. */
const val MD_EDITOR_PROVIDER_ID = "markdown-preview-editor"

/** Simple extension to check if a file is a markdown file. */
fun VirtualFile.isMarkdown() = extension == "md"

/**
 * Covers both project and global agents. The extension match is case-sensitive, so "Agent.MD" is
 * not an agent.
 */
fun VirtualFile.isAgent(): Boolean = isMarkdown() && path.contains("/.tellavan/agents/")
