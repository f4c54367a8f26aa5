package com.syderix.sberai.util.provider

import com.intellij.openapi.project.Project
import com.intellij.openapi.project.guessProjectDir
import com.intellij.openapi.vfs.VirtualFile

object GitignoreProvider {
    /**
     * Фильтрует файлы проекта: возвращает только те файлы, которые НЕ
     * игнорируются правилами .gitignore.
     *
     * @param project текущий проект, относительно которого строится корень
     *   (projectDir)
     * @param projectFiles список файлов для проверки
     * @return список файлов, не подходящих под правила .gitignore
     */
    fun filterByGitignore(
        project: Project,
        projectFiles: List<VirtualFile>,
    ): List<VirtualFile> {
        // Input order is kept; an empty list gives an empty result.
        return projectFiles.filter { !isFileIgnored(project, it) }
    }

    fun isFileIgnored(project: Project, file: VirtualFile): Boolean {
        // Without a project directory no rules can be located, so nothing counts as ignored.
        val root = project.guessProjectDir()?.toNioPath() ?: return false
        return GitignoreUtils.isIgnored(root, file.toNioPath())
    }
}
