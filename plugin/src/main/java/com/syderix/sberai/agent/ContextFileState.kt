/*
 * Stores a chat context attachment as a plain value (path, text, kind, optional line range) and
 * converts it to and from the live ContextFile variants. fromContextFile builds the value from an
 * attachment, and toContextFile resolves the stored path back to a file in the project.
 */
package com.syderix.sberai.agent

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.syderix.sberai.util.PathUtils
import com.syderix.sberai.widget.toolWindow.chat.input.ContextFile
import com.syderix.sberai.widget.toolWindow.chat.util.ChatImages

data class ContextFileState(
    val path: String,
    val content: String,
    val type: ContextFileType,
    val startLine: Int? = null,
    val endLine: Int? = null,
) {
    fun isImage(): Boolean = type == ContextFileType.IMAGE

    /**
     * Returns null when the resolved path has no local file, and always for WEB_PAGE. Only
     * OPENED_TAB carries the line range back.
     */
    fun toContextFile(project: Project): ContextFile? {
        val absolutePath = PathUtils.toAbsoluteSystemIndependentPath(project, path)
        val virtualFile = LocalFileSystem.getInstance().findFileByPath(absolutePath) ?: return null
        return when (type) {
            ContextFileType.FILE,
            ContextFileType.IMAGE -> ContextFile.Attachment(virtualFile)

            ContextFileType.OPENED_TAB -> ContextFile.Current(virtualFile, null, startLine, endLine)
            ContextFileType.WEB_PAGE -> null
        }
    }

    companion object {
        /**
         * By default, content is saved as an empty string. Images get empty content even when
         * omitContent is false.
         */
        fun fromContextFile(file: ContextFile, omitContent: Boolean = true): ContextFileState? = when (file) {
            is ContextFile.WithVirtualFile -> {
                val filePath = file.file.path
                val (startLine, endLine) = if (file is ContextFile.Current) {
                    file.startLine to file.endLine
                } else {
                    null to null
                }
                val isImage = ChatImages.isImageContext(file)
                ContextFileState(
                    path = filePath,
                    startLine = startLine,
                    endLine = endLine,
                    type = when {
                        // The image check runs first, so an image open as the current tab is
                        // stored as IMAGE but keeps its line range.
                        isImage -> ContextFileType.IMAGE
                        file is ContextFile.Current -> ContextFileType.OPENED_TAB
                        else -> ContextFileType.FILE
                    },
                    content = when {
                        omitContent -> ""
                        isImage -> ""
                        else -> file.content
                    },
                )
            }

            is ContextFile.DeferredResource -> {
                // Blocks on getResult(10000). A null result drops the resource.
                val webPageContent = file.getResult(10000) ?: return null
                ContextFileState(
                    path = file.uri.toString(),
                    type = ContextFileType.WEB_PAGE,
                    content = webPageContent.content,
                )
            }

            is ContextFile.CachedWebPage -> ContextFileState(
                path = file.uri.toString(),
                type = ContextFileType.WEB_PAGE,
                content = file.content,
            )

            // The codebase context has no file and is never saved.
            ContextFile.Codebase -> null
        }
    }
}
