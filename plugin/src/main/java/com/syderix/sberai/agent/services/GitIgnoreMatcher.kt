/*
 * Decides whether a path should be skipped, using gitignore-style rules read from disk once, when
 * the matcher is built. The built-in default patterns, the project root's .gitignore and its
 * .gigacodeignore go into one root node. Each non-excluded subdirectory with its own .gitignore
 * gets a separate node. isIgnored asks the root node first and turns to the nested nodes only when
 * the root node gives no verdict; paths outside the project face the default patterns alone.
 */
package com.syderix.sberai.agent.services

import com.intellij.openapi.vfs.VirtualFile
import com.syderix.sberai.util.PathUtils
import org.eclipse.jgit.ignore.IgnoreNode
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream

/**
 * Matcher for .gitignore patterns.
 * Supports nested .gitignore files at any level, negation, and directory matching.
 */
class GitIgnoreMatcher(private val projectPath: String) {
    /**
     * Rules are parsed into this one node in the order defaults, .gitignore, .gigacodeignore, so a
     * later file can override an earlier one by negation.
     */
    private val rootIgnoreNode = IgnoreNode()
    /**
     * Keyed by slash-joined project-relative directory path such as "src/app"; each node holds the
     * defaults followed by that directory's own .gitignore.
     */
    private val nestedIgnoreNodes = mutableMapOf<String, IgnoreNode>()

    companion object {
        // Hardcoded default ignore patterns
        private const val DEFAULT_PATTERNS = """.git
**/.env
**/.env.*
**/credentials.json
**/secrets.json
**/*.key
**/*.pem
**/id_rsa
**/id_rsa.*"""

        // Shared by all instances and used only for paths that lie outside the project.
        private val DEFAULT_IGNORE_NODE = IgnoreNode().apply {
            parse(ByteArrayInputStream(DEFAULT_PATTERNS.toByteArray()))
        }
    }

    /**
     * Loading happens only here, so the matcher reflects the files as they were at construction;
     * later edits to ignore files need a new instance.
     */
    init {
        loadIgnoreNodes()
    }

    private fun loadIgnoreNodes() {
        // Always start with default patterns
        rootIgnoreNode.parse(ByteArrayInputStream(DEFAULT_PATTERNS.toByteArray()))
        
        val projectDir = File(projectPath)

        loadGitignoreFile(projectDir, rootIgnoreNode)
        loadTellavanIgnoreFile(projectDir, rootIgnoreNode)

        // Load .gitignore files from subdirectories
        projectDir.listFiles { file ->
            file.isDirectory && file.name != ".git"
        }?.filter { rootIgnoreNode.isIgnored(it.name, true) != IgnoreNode.MatchResult.IGNORED }
            ?.forEach { dir ->
                loadGitignoreFilesRecursively(dir, dir.name)
            }
    }

    /**
     * Only directories that the root node does not ignore are descended into, so a .gitignore
     * below an ignored directory is never loaded.
     */
    private fun loadGitignoreFilesRecursively(directory: File, relativePath: String) {
        val gitignoreFile = File(directory, ".gitignore")
        if (gitignoreFile.exists()) {
            val ignoreNode = IgnoreNode().apply {
                parse(ByteArrayInputStream(DEFAULT_PATTERNS.toByteArray()))
                FileInputStream(gitignoreFile).use { parse(it) }
            }
            nestedIgnoreNodes[relativePath] = ignoreNode
        }

        // Recursively load from subdirectories (excluding .git)
        directory.listFiles { file ->
            file.isDirectory && file.name != ".git"
        }?.forEach { subDir ->
            val subPath = "$relativePath/${subDir.name}"
            if (rootIgnoreNode.isIgnored(subPath, true) != IgnoreNode.MatchResult.IGNORED) {
                loadGitignoreFilesRecursively(subDir, subPath)
            }
        }
    }

    private fun loadGitignoreFile(directory: File, ignoreNode: IgnoreNode) {
        val gitignoreFile = File(directory, ".gitignore")
        if (gitignoreFile.exists()) {
            FileInputStream(gitignoreFile).use { ignoreNode.parse(it) }
        }
    }

    private fun loadTellavanIgnoreFile(directory: File, ignoreNode: IgnoreNode) {
        val tellavanFile = File(directory, ".gigacodeignore")
        if (tellavanFile.exists()) {
            FileInputStream(tellavanFile).use { ignoreNode.parse(it) }
        }
    }

    fun isIgnored(absolutePath: String): Boolean {
        val projectRelativePath = PathUtils.relativizePath(projectPath, absolutePath)
        if (projectRelativePath == ".") return false

        // A path that does not exist reads as a file here, so directory-only patterns will not
        // match it.
        val isDirectory = File(absolutePath).isDirectory

        // For files outside project directory, only apply default patterns
        if (PathUtils.isOutsideDirectory(absolutePath, projectPath)) {
            return isIgnoredByDefaultPatterns(projectRelativePath, isDirectory)
        }

        // Check against root ignore node (which includes default patterns and root .gitignore)
        val rootIgnoreResult = isIgnoredBy(rootIgnoreNode, projectRelativePath, isDirectory)
        // Any definite answer from the root node ends the check, an explicit negation included;
        // only an undecided result falls through to the nested nodes.
        if (rootIgnoreResult != null) return rootIgnoreResult

        // Check against nested ignore nodes
        val segments = projectRelativePath.split('/')
        if (segments.size > 1) {
            for (i in 1 until segments.size) {
                // Example for "src/app/.env": i=1 tries node "src" with "app/.env", then i=2 tries
                // node "src/app" with ".env".
                val prefix = segments.take(i).joinToString("/")
                val nestedNode = nestedIgnoreNodes[prefix] ?: continue
                val relativeToDir = segments.drop(i).joinToString("/")
                // An empty remainder comes from a path ending in a slash, such as "a/".
                if (relativeToDir.isEmpty()) continue

                val nestedResult = isIgnoredBy(nestedNode, relativeToDir, isDirectory)

                // Only a positive match returns here; a nested negation or no verdict lets deeper
                // directories be tried, and false results if none of them ignores the path.
                if (nestedResult == true) return true
            }
        }

        return false
    }

    private fun isIgnoredByDefaultPatterns(projectRelativePath: String, isDirectory: Boolean): Boolean {
        // Drops empty, "." and ".." segments so a path leading out of the project still lines up
        // with the defaults.
        val normalizedPath = projectRelativePath.split('/')
            .filterNot { it.isEmpty() || it == "." || it == ".." }
            .joinToString("/")
            
        if (normalizedPath.isEmpty()) return false

        return isIgnoredBy(DEFAULT_IGNORE_NODE, normalizedPath, isDirectory) ?: false
    }

    /**
     * Maps the library result to true, false or null, where null means no rule gave a verdict and
     * the caller decides.
     */
    private fun isIgnoredBy(ignoreNode: IgnoreNode, path: String, isDirectory: Boolean): Boolean? {
        return when (ignoreNode.isIgnored(path, isDirectory)) {
            IgnoreNode.MatchResult.IGNORED -> true
            IgnoreNode.MatchResult.NOT_IGNORED -> false
            IgnoreNode.MatchResult.CHECK_PARENT -> {
                // If explicitly ignoring a parent, then the file itself is ignored.
                val parentIgnored = isAnyParentIgnored(path, ignoreNode)
                if (parentIgnored) true else null
            }
            else -> null
        }
    }

    /**
     * Tests each leading directory as a directory, e.g. "build/out/a.txt" checks "build" then
     * "build/out"; a path starting with '/' yields no parents because idx is 0.
     */
    private fun isAnyParentIgnored(path: String, ignoreNode: IgnoreNode): Boolean {
        var idx = path.indexOf('/')
        while (idx > 0) {
            val parent = path.substring(0, idx)
            if (ignoreNode.isIgnored(parent, true) == IgnoreNode.MatchResult.IGNORED) {
                return true
            }
            idx = path.indexOf('/', idx + 1)
        }
        return false
    }

    fun isIgnored(virtualFile: VirtualFile): Boolean {
        return isIgnored(virtualFile.path)
    }
}
