package com.syderix.sberai.metrics.gitai

import com.intellij.openapi.util.SystemInfo
import java.io.File

/**
 * Where git-ai keeps the files this plugin reads and writes, all under the given home directory.
 */
class GitAiPaths(private val home: File) {

    /**
     * Built on each access, so nothing is cached.
     */
    val credentials: File get() = File(home, "internal/credentials")

    val config: File get() = File(home, "config.json")

    /** Where git-ai records the pid of its running daemon. */
    val daemonPid: File get() = File(home, "internal/daemon/daemon.pid.json")

    companion object {

        // Reads user.home on each access.
        val default: GitAiPaths get() = GitAiPaths(inUserHome(HOME_DIR))

        const val BINARY_NAME = "git-ai"

        /** Where the git-ai binary is looked for: `~/.git-ai/bin`, then `~/.local/bin`. */
        fun binaryCandidates(): Sequence<File> {
            // Windows executables carry the .exe suffix.
            val binaryName = if (SystemInfo.isWindows) "$BINARY_NAME.exe" else BINARY_NAME
            // Candidates come in lookup order.
            return sequenceOf(
                inUserHome("$HOME_DIR/bin/$binaryName"),
                inUserHome(".local/bin/$binaryName"),
            )
        }

        private const val HOME_DIR = ".git-ai"

        private fun inUserHome(child: String) = File(System.getProperty("user.home"), child)
    }
}
