// Stand-in for the IntelliJ Platform.
package com.intellij.openapi.project

import com.intellij.openapi.application.PathManager
import com.intellij.openapi.module.Module
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Path

interface ProjectManagerListener {
    fun projectOpened(project: Project) {}
    fun projectClosing(project: Project) {}
    fun projectClosed(project: Project) {}
}

object ProjectUtil {
    @JvmStatic fun getRootManager(module: Module): ModuleRootManager = ModuleRootManager.getInstance(module)

    /**
     * isForceNameUse is ignored here, unlike in IntelliJ.
     */
    @JvmStatic
    fun getProjectCachePath(project: Project, cacheDirName: String, isForceNameUse: Boolean = false): Path =
        Path.of(PathManager.getSystemPath()).resolve(cacheDirName).resolve(project.getProjectCacheFileName())

    @JvmStatic fun guessProjectDir(project: Project?): VirtualFile? = project?.guessProjectDir()
}

fun Project.getProjectCacheFileName(): String =
    name.replace(Regex("[^\\p{L}\\p{N}._-]"), "_") + "." + locationHash

fun Project.guessProjectDir(): VirtualFile? = basePath?.let { LocalFileSystem.getInstance().findFileByPath(it) }

val Module.rootManager: ModuleRootManager get() = ModuleRootManager.getInstance(this)
