// Stand-in for the IntelliJ Platform: the project's commit logs, read from its git repositories with JGit.
package com.intellij.vcs.log.impl

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.vcs.log.DetailedLogData
import com.intellij.vcs.log.VcsCommitMetadata
import com.intellij.vcs.log.VcsLogProvider
import git4idea.repo.GitRepositoryManager

class VcsProjectLog private constructor() {
    companion object {
        @JvmStatic
        fun getLogProviders(project: Project): Map<VirtualFile, VcsLogProvider> =
            GitRepositoryManager.getInstance(project).repositories.associate { repo ->
                repo.root to object : VcsLogProvider {
                    // The root argument is ignored, and each provider reads only the repository it
                    // was built for.
                    override fun readFirstBlock(root: VirtualFile, requirements: VcsLogProvider.Requirements) = object : DetailedLogData {
                        override val commits: List<VcsCommitMetadata> = repo.readLog(requirements.getCommitCount()).map { (hashes, message) ->
                            object : VcsCommitMetadata {
                                override val parents = hashes
                                override val fullMessage = message
                            }
                        }
                    }
                }
            }
    }
}
