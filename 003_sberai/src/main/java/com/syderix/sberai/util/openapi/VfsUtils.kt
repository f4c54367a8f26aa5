/*
 * Thin helpers over the IntelliJ virtual file system: lookups run inside read actions, while file
 * creation runs in a write action that the caller waits on. getOrCreateFile finds or creates the
 * folder, looks up the child file and creates it only when it is missing. getAllProjectFiles
 * collects code files under the project base directory.
 */
package com.syderix.sberai.util.openapi

import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.application.WriteAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileVisitor
import com.syderix.sberai.util.extention.isFolderWritable
import com.syderix.sberai.widget.toolWindow.chat.util.SupportedExtensions

object VfsUtils {

    fun getSourceRootForFile(project: Project, file: VirtualFile): VirtualFile? {
        return ReadAction.compute<VirtualFile?, RuntimeException> {
            // Null when the file lies under no source root of the project.
            ProjectFileIndex.getInstance(project).getSourceRootForFile(file)
        }
    }

    fun getRelativePath(file: VirtualFile, root: VirtualFile): String? {
        return ReadAction.compute<String?, RuntimeException> {
            // Null when file is not under root.
            VfsUtilCore.getRelativePath(file, root)
        }
    }

    fun getOrCreate(path: String): VirtualFile {
        val fileSystem = LocalFileSystem.getInstance()
        val file = fileSystem.findFileByPath(path)
        // An existing path is returned as is, without the writability check below.
        if (file != null) return file

        val createdFile = VfsUtil.createDirectories(path)
        // Throws IllegalStateException when the created folder is not writable.
        check(createdFile.isFolderWritable()) { "Test folder should be writable!" }
        return createdFile
    }

    fun createFile(dir: VirtualFile, name: String): VirtualFile =
        WriteAction.computeAndWait<VirtualFile, RuntimeException> {
            dir.createChildData(this, name)
        }

    fun getOrCreateFile(path: String, name: String): VirtualFile {
        val dir = getOrCreate(path)
        val file = ReadAction.compute<VirtualFile?, RuntimeException> {
            dir.findChild(name)
        }
        val createdFile = file ?: WriteAction.computeAndWait<VirtualFile, RuntimeException> {
            dir.createChildData(this, name)
        }
        return createdFile
    }

    fun getFile(path: String, name: String): VirtualFile? {
        val fileSystem = LocalFileSystem.getInstance()
        // Null when either the folder or the child is missing.
        val file = fileSystem.findFileByPath(path) ?: return null
        return ReadAction.compute<VirtualFile?, RuntimeException> {
            file.findChild(name)
        }
    }

    fun getAllProjectFiles(project: Project): List<VirtualFile> {
        val projectFiles = mutableListOf<VirtualFile>()

        // Empty list when the project has no base directory.
        project.baseDir?.let { baseDir ->
            VfsUtil.visitChildrenRecursively(baseDir, object : VirtualFileVisitor<Unit>() {
                override fun visitFile(file: VirtualFile): Boolean {
                    // The extension is compared without the dot; a file with no extension has a
                    // null extension.
                    if (!file.isDirectory && file.extension in SupportedExtensions.codeFileExtensions) {
                        projectFiles.add(file)
                    }

                    // True keeps descending into every directory.
                    return true
                }
            })
        }

        return projectFiles
    }

}
