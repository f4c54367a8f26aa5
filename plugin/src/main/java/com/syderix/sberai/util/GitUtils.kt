/*
 * Reports whether the project's base directory holds a .git directory; a missing base path or any
 * exception yields false.
 */
package com.syderix.sberai.util

import com.intellij.openapi.project.Project
import java.io.File

object GitUtils {
    fun isGitProject(project: Project): Boolean = try {
        val projectPath = project.basePath ?: return false
        val gitDir = File(projectPath, ".git")
        gitDir.exists() && gitDir.isDirectory
    } catch (e: Exception) {
        false
    }
}
