/*
 * Reads, checks, creates and overwrites local files through the IntelliJ virtual file system.
 * Reads prefer the open document's text over the disk so that unsaved edits are seen. Writes run
 * inside write command actions, then commit the document to PSI and save it to disk. Failures
 * raise FileOperationException, which carries a bundle message naming the file's last path segment
 * and an English detail string. findFile, fileExists and readFileContent look up the path without
 * refreshing, while updateExistingFile refreshes the path first.
 */
package com.syderix.sberai.widget.toolWindow.agent.component.diff

import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDocumentManager
import com.intellij.util.PathUtil
import com.syderix.sberai.agent.services.FileOperationException
import com.syderix.sberai.widget.TellaVanBundle

object FileOperations {
    fun readFileContent(path: String): String? {
        // An unknown path returns null instead of throwing, so callers must treat null as "not
        // found".
        val file = LocalFileSystem.getInstance().findFileByPath(path) ?: return null
        return try {
            // Both the document lookup and the VFS text loading are done under a read action.
            runReadAction {
                // The disk fallback turns "a\r\nb" into "a\nb", which matches the \n-only text
                // that documents hold.
                FileDocumentManager.getInstance().getDocument(file)?.text
                    ?: StringUtil.convertLineSeparators(VfsUtilCore.loadText(file))
            }
        } catch (e: Exception) {
            // Any failure during the read is rethrown with the original exception's message in the
            // detail text.
            throw FileOperationException(
                TellaVanBundle.message("giga.code.agent.tool.read.failed", path.substringAfterLast('/')),
                "Failed to read file: ${e.message}"
            )
        }
    }

    fun fileExists(path: String): Boolean {
        return LocalFileSystem.getInstance().findFileByPath(path) != null
    }

    /**
     * The method returns the given content, not text read back from the file.
     */
    fun writeNewFile(project: Project, path: String, content: String): String {
        WriteCommandAction.runWriteCommandAction(project) {
            val parentPath = PathUtil.getParentPath(path)
            val fileName = PathUtil.getFileName(path)
            // Missing parent directories are created. A null result aborts the write before any
            // file is made.
            val parent = VfsUtil.createDirectories(parentPath)
                ?: throw FileOperationException(
                    TellaVanBundle.message("giga.code.agent.tool.write.cannot_create_parent", parentPath.substringAfterLast('/')),
                    "Cannot create/find parent directory: $parentPath"
                )

            // Creation refuses to overwrite, so an existing child with that name throws and
            // nothing is written.
            if (parent.findChild(fileName) != null) {
                throw FileOperationException(
                    TellaVanBundle.message("giga.code.agent.tool.write.already_exist", path.substringAfterLast('/')),
                    "File already exists: $path"
                )
            }

            val vf = parent.createChildData(this, fileName)
            // The text is saved as given, without the line-separator conversion that
            // updateExistingFile applies.
            VfsUtil.saveText(vf, content)

            // The document is committed and then saved only if one can be obtained for the new
            // file.
            FileDocumentManager.getInstance().getDocument(vf)?.let { doc ->
                PsiDocumentManager.getInstance(project).commitDocument(doc)
                FileDocumentManager.getInstance().saveDocument(doc)
            }
        }
        return content
    }

    fun updateExistingFile(project: Project, path: String, content: String): String {
        WriteCommandAction.runWriteCommandAction(project) {
            // The path is refreshed before lookup, so a file added on disk outside the VFS is
            // still found, unlike with findFile.
            val vf = LocalFileSystem.getInstance().refreshAndFindFileByPath(path)
                ?: throw FileOperationException(
                    TellaVanBundle.message("giga.code.agent.tool.read.file_not_found") + " " + path.substringAfterLast('/'),
                    "File not found: $path"
                )

            val doc = FileDocumentManager.getInstance().getDocument(vf)
                ?: throw FileOperationException(
                    TellaVanBundle.message("giga.code.agent.tool.write.cannot_open_document", path.substringAfterLast('/')),
                    "Cannot open document for $path"
                )

            // Documents accept only \n separators, so "x\r\ny" is stored as "x\ny".
            doc.setText(StringUtil.convertLineSeparators(content))
            // The document is committed to PSI before it is saved, so PSI and the disk both hold
            // the new text.
            PsiDocumentManager.getInstance(project).commitDocument(doc)
            FileDocumentManager.getInstance().saveDocument(doc)
        }
        return content
    }

    fun findFile(path: String): VirtualFile? {
        return LocalFileSystem.getInstance().findFileByPath(path)
    }
}
