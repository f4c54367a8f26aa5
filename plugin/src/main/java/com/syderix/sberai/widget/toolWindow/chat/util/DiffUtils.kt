package com.syderix.sberai.widget.toolWindow.chat.util

import com.intellij.diff.DiffContentFactory
import com.intellij.diff.DiffDialogHints
import com.intellij.diff.DiffManager
import com.intellij.diff.chains.SimpleDiffRequestChain
import com.intellij.diff.requests.DiffRequest
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Path

/**
 * Diffs of chat answers: the code of an answer against the file (or snippet) it was written for.
 * The file side is the editable file itself, so changes taken over in the viewer land in the file.
 */
object DiffUtils {
    fun showDiff(project: Project, content: CodeDiffContent) {
        DiffManager.getInstance().showDiff(project, request(project, content))
    }

    /** One diff per code block of the given messages, shown as one chain; nothing without blocks. */
    fun showDiffs(project: Project, diffContents: List<CodeDiffContent>) {
        val requests = diffContents.map { request(project, it) }
        if (requests.isEmpty()) return
        DiffManager.getInstance().showDiff(project, SimpleDiffRequestChain(requests), DiffDialogHints.DEFAULT)
    }

    private fun request(project: Project, content: CodeDiffContent): DiffRequest {
        val snippet = content.originalCodeSnippet
        val factory = DiffContentFactory.getInstance()
        val file = findFile(project, snippet.filePath)
        val (left, right) = if (file != null) {
            // A partial snippet's new code replaces only the snippet's range of the file.
            val text = FileDocumentManager.getInstance().getDocument(file)?.text ?: String(file.contentsToByteArray(), file.charset)
            val newText = if (snippet.isFullFile || snippet.from !in 0..snippet.to || snippet.to > text.length) content.newCode
            else text.replaceRange(snippet.from, snippet.to, content.newCode)
            factory.create(project, file) to factory.create(project, newText, content.fileType)
        } else {
            factory.create(project, snippet.code, content.fileType) to factory.create(project, content.newCode, content.fileType)
        }
        val title = file?.name ?: snippet.filePath
        return TrackedDiffRequest(project, title, left, right, title, "TellaVan")
    }

    private fun findFile(project: Project, path: String): VirtualFile? {
        if (path.isBlank()) return null
        val resolved = runCatching { project.basePath?.let { Path.of(it).resolve(path) } ?: Path.of(path) }.getOrNull() ?: return null
        return LocalFileSystem.getInstance().findFileByNioFile(resolved)?.takeIf { !it.isDirectory }
    }
}
