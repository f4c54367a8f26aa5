// Stand-in for the IntelliJ Platform: finds the repository a file belongs to (git only).
package com.intellij.dvcs.repo

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.FilePath
import git4idea.repo.GitRepositoryManager

class VcsRepositoryManager(private val project: Project) {
    fun getRepositoryForFile(file: FilePath, quick: Boolean): Repository? = GitRepositoryManager.getInstance(project).getRepositoryForPath(file.path)

    companion object {
        @JvmStatic fun getInstance(project: Project): VcsRepositoryManager = project.service()
    }
}
