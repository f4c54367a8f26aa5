// Stand-in for the IntelliJ Platform: reads the commit log of a VCS root.
package com.intellij.vcs.log

import com.intellij.openapi.vfs.VirtualFile

interface VcsCommitMetadata {
    val parents: List<String>
    val fullMessage: String
}

interface DetailedLogData {
    val commits: List<VcsCommitMetadata>
}

interface VcsLogProvider {
    fun interface Requirements {
        fun getCommitCount(): Int
    }

    fun readFirstBlock(root: VirtualFile, requirements: Requirements): DetailedLogData
}
