// Stand-in for the IntelliJ Platform: a repository of a distributed VCS.
package com.intellij.dvcs.repo

import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.AbstractVcs
import com.intellij.openapi.vfs.VirtualFile

interface Repository {
    val project: Project
    val root: VirtualFile
    val vcs: AbstractVcs
    val currentBranchName: String?
}
