/*
 * Snapshots and restores file contents for checkpoints. captureCurrentState reads the current text
 * of each listed path into new FileRevert entries, using null for a file that does not exist.
 * revertFiles writes such snapshots back inside one write command. It deletes files whose snapshot
 * is null, updates files that exist and creates files that are missing. A list returned by
 * captureCurrentState can later be passed to revertFiles to put those files back.
 */
package com.syderix.sberai.agent

import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.LocalFileSystem
import com.syderix.sberai.widget.toolWindow.agent.component.diff.FileOperations

class CheckpointService(private val project: Project) {

    /**
     * Only filePath of each input is read. Its originalContent is replaced with the content the
     * virtual file system holds now.
     */
    fun captureCurrentState(reverts: List<FileRevert>): List<FileRevert> {
        val fs = LocalFileSystem.getInstance()
        return reverts.map { revert ->
            val path = FileUtil.toSystemIndependentName(revert.filePath)
            // Unlike revertFiles, this lookup does not refresh, so a file the VFS has not yet seen
            // is captured as null.
            val vFile = fs.findFileByPath(path)?.takeIf { it.exists() }
            // Decoding with the file's own charset keeps the text consistent when revertFiles
            // writes it back.
            val content = vFile?.let { String(it.contentsToByteArray(), it.charset) }
            FileRevert(filePath = revert.filePath, originalContent = content)
        }
    }

    fun revertFiles(reverts: List<FileRevert>) {
        if (reverts.isEmpty()) return
        // All file changes share one write command, which the VFS deletes and writes run under.
        WriteCommandAction.runWriteCommandAction(project) {
            reverts.forEach { revert ->
                try {
                    val path = FileUtil.toSystemIndependentName(revert.filePath)
                    if (revert.originalContent == null) {
                        // A null snapshot means the file was absent, so it is deleted. If it is
                        // already gone, nothing happens.
                        LocalFileSystem.getInstance().findFileByPath(path)?.delete(this)
                    } else {
                        // Refreshing first means a file created since the capture is found and
                        // updated rather than written as new.
                        val vFile = LocalFileSystem.getInstance().refreshAndFindFileByPath(path)
                        if (vFile != null) {
                            FileOperations.updateExistingFile(
                                project,
                                revert.filePath,
                                revert.originalContent
                            )
                        } else {
                            FileOperations.writeNewFile(
                                project,
                                revert.filePath,
                                revert.originalContent
                            )
                        }
                    }
                } catch (e: Exception) {
                    logger.warn("Failed to revert file: ${revert.filePath}", e)
                }
            }
        }
    }

    companion object {
        private val logger = Logger.getInstance(CheckpointService::class.java)
    }
}
