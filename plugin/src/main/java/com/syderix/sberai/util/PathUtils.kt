package com.syderix.sberai.util

import com.intellij.openapi.project.Project
import java.nio.file.Path
import java.nio.file.Paths

/**
 * Path helpers working on strings with '/' separators (system-independent).
 */
object PathUtils {

    /** The project's base directory, or the process working directory for a project without one. */
    fun projectWorkingDir(project: Project): String =
        toSystemIndependent(project.basePath ?: System.getProperty("user.dir"))

    /** Resolves a project-relative path against the project directory; absolute paths stay as they are. */
    fun toAbsoluteSystemIndependentPath(project: Project, path: String): String {
        val p = Paths.get(path)
        return toSystemIndependent((if (p.isAbsolute) p else Paths.get(projectWorkingDir(project)).resolve(p)).normalize())
    }

    /** The path relative to the project directory, or the absolute path when it lies outside. */
    fun toRelativeToProjectSystemIndependentPath(project: Project, path: String): String =
        relativePath(projectWorkingDir(project), toAbsoluteSystemIndependentPath(project, path))
            ?: toAbsoluteSystemIndependentPath(project, path)

    /** The path relative to [root], or null when it is not inside [root]. */
    fun relativePath(root: String, path: String): String? =
        if (isOutsideDirectory(path, root)) null else relativizePath(root, path)

    /** [path] relative to [base] ("." for [base] itself, ".." segments for paths outside it). */
    fun relativizePath(base: String, path: String): String {
        val relative = normalized(base).relativize(normalized(path))
        return if (relative.toString().isEmpty()) "." else toSystemIndependent(relative)
    }

    fun isOutsideDirectory(path: String, directory: String): Boolean =
        !normalized(path).startsWith(normalized(directory))

    private fun normalized(path: String): Path = Paths.get(path).toAbsolutePath().normalize()

    private fun toSystemIndependent(path: Any): String = path.toString().replace('\\', '/')
}
