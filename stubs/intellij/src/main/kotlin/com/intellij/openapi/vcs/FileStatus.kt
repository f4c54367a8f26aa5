// Stand-in for the IntelliJ Platform: VCS status of files; only "ignored" is told apart, by git's ignore rules.
package com.intellij.openapi.vcs

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import git4idea.repo.GitRepositoryManager

class FileStatus private constructor(val id: String) {
    override fun toString() = id

    companion object {
        @JvmField val NOT_CHANGED = FileStatus("NOT_CHANGED")
        @JvmField val IGNORED = FileStatus("IGNORED")
    }
}

class FileStatusManager(private val project: Project) {
    fun getStatus(file: VirtualFile?): FileStatus {
        // A null file gives NOT_CHANGED here; IntelliJ's getStatus requires a non-null file.
        val path = file?.path ?: return FileStatus.NOT_CHANGED
        val repo = GitRepositoryManager.getInstance(project).getRepositoryForPath(path) ?: return FileStatus.NOT_CHANGED
        return if (repo.isIgnored(path)) FileStatus.IGNORED else FileStatus.NOT_CHANGED
    }

    companion object {
        @JvmStatic fun getInstance(project: Project): FileStatusManager = project.service()
    }
}
