// Stand-in for the IntelliJ Platform: the VCS roots of a project are its git repositories.
package com.intellij.openapi.vcs

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import git4idea.repo.GitRepositoryManager

open class AbstractVcs(val project: Project, val name: String)

class VcsRoot(val vcs: AbstractVcs?, val path: VirtualFile)

class ProjectLevelVcsManager(private val project: Project) {
    val allVcsRoots: Array<VcsRoot> get() = GitRepositoryManager.getInstance(project).repositories.map { VcsRoot(it.vcs, it.root) }.toTypedArray()

    companion object {
        @JvmStatic fun getInstance(project: Project): ProjectLevelVcsManager = project.service()
    }
}
