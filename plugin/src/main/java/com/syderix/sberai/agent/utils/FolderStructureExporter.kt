package com.syderix.sberai.agent.utils

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VFileProperty
import com.intellij.openapi.vfs.VirtualFile
import com.syderix.sberai.agent.services.GitIgnoreMatcher
import com.syderix.sberai.agent.services.IgnoreService

internal val DEFAULT_IGNORED_DIRS = setOf(
    ".git",
    ".idea",
    ".gradle",
    ".vscode",
    "node_modules",
    "dist",
    "build",
    "target",
    "out",
    "coverage",
    ".next",
    ".nuxt",
    ".turbo",
    ".cache",
    "tmp",
    "temp",
    "vendor"
)

internal val DEFAULT_IGNORED_FILES = setOf(
    ".DS_Store",
    "Thumbs.db"
)

class FolderStructureExporter(project: Project) {

    private val ignoreMatcher: GitIgnoreMatcher = IgnoreService.getInstance(project).matcher

    data class Config(
        val maxDepth: Int = 8,
        val maxEntries: Int = 50_000,
        val includeHidden: Boolean = false,
        val followSymlinks: Boolean = false,
        val outputRoot: Boolean = true,
        val ignoredDirectories: Set<String> = DEFAULT_IGNORED_DIRS,
        val ignoredFiles: Set<String> = DEFAULT_IGNORED_FILES,
    )

    fun export(rootPath: String, config: Config = Config()): String {
        // Refreshing before lookup lets directories created outside the IDE be found; a missing
        // path fails instead of returning an empty tree.
        val root = LocalFileSystem.getInstance().refreshAndFindFileByPath(rootPath)
            ?: throw IllegalArgumentException("Cannot find directory: $rootPath")

        val sb = StringBuilder(1 shl 16)
        val entries = Counter()

        if (config.outputRoot) {
            // The root line is the path exactly as given plus a slash, so a trailing slash in
            // rootPath shows up doubled.
            sb.append(rootPath).append('/').append('\n')
        }

        renderDirectory(
            dir = root,
            prefix = "",
            depth = 0,
            root = root,
            sb = sb,
            config = config,
            counter = entries,
        )

        return sb.toString()
    }

    private fun renderDirectory(
        dir: VirtualFile,
        prefix: String,
        depth: Int,
        root: VirtualFile,
        sb: StringBuilder,
        config: Config,
        counter: Counter,
    ) {
        // Depth 0 lists the root's children, so maxDepth 8 shows eight levels, and a deeper
        // directory gets one "..." line instead of its contents.
        if (depth >= config.maxDepth) {
            sb.append(prefix).append("└── ...").append('\n')
            return
        }

        if (counter.entries >= config.maxEntries) {
            sb.append(prefix).append("└── ...").append('\n')
            return
        }

        // Directories first, then case-insensitive by name
        val children = try {
            dir.children
                .filter { child -> shouldInclude(child, config) }
                .sortedWith(compareBy<VirtualFile>({ !it.isDirectory }, { it.name.lowercase() }))
        } catch (e: Exception) {
            // A directory whose children cannot be read is left empty; its own line was already
            // written by the caller.
            return
        }

        for ((index, child) in children.withIndex()) {
            // Once the cap is hit, each remaining child writes its own "..." line rather than
            // stopping the loop.
            if (counter.entries >= config.maxEntries) {
                sb.append(prefix).append("└── ...").append('\n')
                continue
            }

            counter.entries++

            val isLast = index == children.lastIndex
            val connector = if (isLast) "└── " else "├── "

            sb.append(prefix).append(connector).append(child.name)
            if (child.isDirectory) sb.append('/')
            sb.append('\n')

            if (child.isDirectory) {
                // Under a non-last entry the vertical bar continues so later siblings stay
                // connected; under the last entry it becomes spaces.
                val childPrefix = prefix + if (isLast) "    " else "│   "
                renderDirectory(
                    dir = child,
                    prefix = childPrefix,
                    depth = depth + 1,
                    root = root,
                    sb = sb,
                    config = config,
                    counter = counter,
                )
            }
        }
    }

    private fun shouldInclude(path: VirtualFile, config: Config): Boolean {
        // A symlink is neither listed nor descended into unless followSymlinks is set.
        if (!config.followSymlinks && path.`is`(VFileProperty.SYMLINK)) return false
        if (!config.includeHidden && path.name.startsWith('.')) return false
        if (path.isDirectory) {
            if (path.name in config.ignoredDirectories) return false
        } else {
            if (path.name in config.ignoredFiles) return false
        }
        // The ignore-file matcher runs only after the cheaper name checks have passed.
        if (ignoreMatcher.isIgnored(path)) return false
        return true
    }

    // One mutable instance is shared through the recursion, so maxEntries caps the whole tree, not
    // each directory.
    private data class Counter(var entries: Int = 0)
}
