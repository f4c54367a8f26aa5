/*
 * Finds, reads and creates virtual files: lookups run in read actions, and file creation runs in
 * write actions that block until done. collectFiles walks directories breadth-first through a
 * queue that collectChildren fills, and the same predicate filters both files and directories.
 * Path-based helpers go through the local file system and return null when nothing exists at the
 * path.
 */
package com.syderix.sberai.util.openapi

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.application.WriteAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.util.Computable
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.syderix.sberai.util.extention.getText
import com.syderix.sberai.util.extention.isFolderWritable
import java.util.ArrayDeque
import java.util.Deque

object VfsUtils {
    fun getSourceRootForFile(project: Project, file: VirtualFile): VirtualFile? =
        ReadAction.compute<VirtualFile?, Throwable> {
            ProjectFileIndex.getInstance(project).getSourceRootForFile(file)
        }

    fun getRelativePath(file: VirtualFile, root: VirtualFile): String? =
        ReadAction.compute<String?, Throwable> {
            VfsUtilCore.getRelativePath(file, root)
        }

    /**
     * An existing entry at the path is returned as is, even if it is a file. Only a newly created
     * directory is checked for writability, and a failed check throws IllegalStateException.
     */
    fun getOrCreate(
        path: String
    ): VirtualFile =
        LocalFileSystem.getInstance().findFileByPath(path)
        ?: VfsUtil.createDirectories(path).also {
            check(it.isFolderWritable()) { "Test folder should be writable!" }
        }

    fun createFile(
        dir: VirtualFile,
        name: String
    ): VirtualFile =
        WriteAction.computeAndWait<VirtualFile, Throwable> {
            // The object itself is passed as the requestor for the VFS change event.
            dir.createChildData(this@VfsUtils, name)
        }

    fun getOrCreateFile(path: String, name: String): VirtualFile {
        val dir = getOrCreate( path)
        val file = ReadAction.compute<VirtualFile?, Throwable> { dir.findChild(name) }
        // The lookup and the creation run as two separate actions, so the file is created only
        // when the lookup found no child.
        return file ?: WriteAction.computeAndWait<VirtualFile, Throwable> { dir.createChildData(this@VfsUtils, name) }
    }

    fun getFile(path: String, name: String): VirtualFile? =
        LocalFileSystem.getInstance().findFileByPath(path)?.let { ReadAction.compute<VirtualFile?, Throwable> { it.findChild(name) } }

    fun getTextSafely(file: VirtualFile): String? =
        ApplicationManager.getApplication().runReadAction(Computable<String?> {
            try {
                // Any exception from reading becomes null, so callers cannot tell a read failure
                // from null content.
                file.getText()
            } catch (_: Exception) {
                null
            }
        })

    fun collectFiles(
        source: Collection<VirtualFile>,
        limit: Int = Int.MAX_VALUE,
        predicate: (VirtualFile) -> Boolean = { true }
    ): List<VirtualFile> {
        val result = mutableListOf<VirtualFile>()
        val collector = ArrayDeque(source)
        // The limit is checked only before each dequeue, and one directory's matching files are
        // all appended in a single step.
        while (collector.isNotEmpty() && result.size < limit) {
            val file = collector.removeFirst()
            if (!predicate(file)) continue
            if (file.isDirectory) {
                file.collectChildren(predicate, result, collector)
            } else {
                result.add(file)
            }
        }
        return result
    }

    fun readFile(path: String): String? =
        LocalFileSystem.getInstance().findFileByPath(path)?.getText()

    private fun VirtualFile.collectChildren(
        predicate: (VirtualFile) -> Boolean,
        files: MutableList<VirtualFile>,
        directories: Deque<VirtualFile>
    ) {
        children.forEach {
            if (predicate(it)) {
                // Subdirectories go to the end of the queue, which makes the walk breadth-first; a
                // directory the predicate rejects is never expanded.
                if (it.isDirectory) directories.addLast(it) else files.add(it)
            }
        }
    }
}
