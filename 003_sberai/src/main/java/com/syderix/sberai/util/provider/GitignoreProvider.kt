package com.syderix.sberai.util.provider

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.guessProjectDir
import com.intellij.openapi.util.Computable
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.fileEditor.FileDocumentManager
import java.nio.file.FileSystems
import java.nio.file.InvalidPathException

object GitignoreProvider {
    fun filterByGitignore(project: Project, projectFiles: List<VirtualFile>): List<VirtualFile> {
        return projectFiles.filterNot { file ->
            isFileIgnored(project, file)
        }
    }

    /**
     * Rules apply from the outermost .gitignore to the innermost, and within a file from top to
     * bottom. The last matching rule decides. Returns false when the project has no project directory.
     */
    fun isFileIgnored(project: Project, file: VirtualFile): Boolean {
        val projectRoot = project.guessProjectDir() ?: return false
        var isIgnored = false

        // Собираем родительские каталоги файла вверх до корня проекта
        val parents = generateSequence(file.parent) { it.parent }
            .takeWhile { it != projectRoot.parent }
            .toList()
            .reversed() // Переворачиваем, чтобы правила применялись от внешних каталогов к вложенным

        for (parent in parents) {
            val gitignore = parent.findChild(".gitignore") ?: continue
            if (gitignore.isDirectory) continue
            val patterns = parseGitignore(gitignore)

            for ((isNegation, pattern) in patterns) {
                // The path is relative to the directory holding this .gitignore. Backslashes
                // become slashes so the glob matches on Windows too.
                val relativePath = VfsUtilCore.getRelativePath(file, parent)?.replace('\\', '/') ?: continue
                if (matchesGlobPattern(relativePath, pattern)) {
                    // Because the last match wins, a later "!" rule or a nested .gitignore can
                    // include a file again.
                    isIgnored = !isNegation // Если отрицание, то файл не будет проигнорирован
                }
            }
        }

        return isIgnored
    }


    private fun matchesGlobPattern(relativePath: String, pattern: String): Boolean {
        // java.nio glob syntax: "*" stays within one path segment, while "**" crosses directories.
        val matcher = FileSystems.getDefault().getPathMatcher("glob:$pattern")
        try {
            // Преобразуем строку в Path с правильным разделителем
            val path = FileSystems.getDefault().getPath(relativePath)
            return matcher.matches(path)
        } catch (e: InvalidPathException) {
            return false // Если путь некорректен, возвращаем false
        }
    }

    private fun parseGitignore(gitignoreFile: VirtualFile): List<Pair<Boolean, String>> {
        val content = ApplicationManager.getApplication().runReadAction(Computable {
            val document = FileDocumentManager.getInstance().getDocument(gitignoreFile)
            // Unsaved editor text takes precedence over the file's content on disk.
            document?.text ?: gitignoreFile.contentsToByteArray().toString(Charsets.UTF_8)
        })


        return content.lineSequence()
            .filter { it.isNotBlank() && !it.startsWith("#") } // Игнорируем комментарии и пустые строки
            .map { line ->
                val isNegation = line.trim().startsWith("!")
                val cleanPattern = line.trim().removePrefix("!") // Убираем восклицательный знак, если это исключение

                var pattern = cleanPattern.trim()
                var isStrict = false

                // Если начинается с /, помечаем как строгое правило
                if (pattern.startsWith("/")) {
                    isStrict = true
                    // A leading "/" anchors the rule to this directory, e.g. "/dist" stays "dist"
                    // and is not made recursive.
                    pattern = pattern.substring(1)
                }

                // Превращаем папку в рекурсивный шаблон
                if (pattern.endsWith("/")) {
                    pattern += "**"
                } else if (!isStrict && !pattern.contains("/")) {
                    pattern = "{$pattern,**/$pattern,$pattern/**,**/$pattern/**}"
                }

                Pair(isNegation, pattern)
            }
            .toList()
    }
}
