/*
 * Gathers candidate files under a project root breadth-first, filtering each one through built-in
 * ignore patterns, the root .gitignore, an IDE ignore check and a size limit. Construction fills a
 * path cache and three regex lists. The traversal checks the cache first and then the regexes
 * through acceptFile and isIgnored, adding rejected files to the cache. Patterns become regexes in
 * convertToRegex and are matched against paths relative to projectDir, written with forward
 * slashes.
 */
package com.syderix.sberai.ctxmngr.filereader

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtil
import com.syderix.sberai.util.openapi.PluginUtils
import com.syderix.sberai.util.provider.GitignoreProvider
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.stream.Collectors
import kotlin.io.path.bufferedReader
import kotlin.io.path.exists
import kotlin.io.path.extension
import kotlin.io.path.isDirectory
import kotlin.io.path.name

/**
 * A file reader that traverses directories and applies .gitignore rules if enabled.
 */
open class FileReader(
    private val projectDir: Path,
    private val useLocalGitignore: Boolean = true,
    private val extraIgnoredDirs: List<Path> = emptyList(),
    private val secondaryProjectDirs: List<Path> = emptyList(),
) {

    /**
     * Paths skipped at once during traversal. It starts with extraIgnoredDirs and grows with each
     * rejected file, so a reused reader does not test them again.
     */
    internal val ignoredCache = mutableSetOf<Path>()
    /**
     * Built from patterns ending in '/'. Their trailing .* lets them match any file below that
     * directory.
     */
    private val ignoredDirOnlyPatterns = mutableListOf<Regex>()
    private val ignoredPatternsRegex = mutableListOf<Regex>()
    /**
     * Built from '!' patterns. A match here overrides both ignore lists.
     */
    private val approvedPatternsRegex = mutableListOf<Regex>()

    init {
        extraIgnoredDirs.forEach(ignoredCache::add)
        // The built-in patterns and the .gitignore feed the same lists. Order does not change the
        // outcome, because isIgnored only asks whether any regex matches.
        parseIgnorePatterns()
        if (useLocalGitignore) {
            processGitignore()
        }
    }

    /**
     * The new reader gets its own collections holding the current cache and patterns, so later
     * cache growth in one reader is not seen by the other.
     */
    fun copy() = FileReader(
        projectDir,
        useLocalGitignore,
        extraIgnoredDirs.toList(),
        secondaryProjectDirs.toList()
    ).also {
        it.ignoredCache.addAll(ignoredCache)
        it.ignoredDirOnlyPatterns.addAll(ignoredDirOnlyPatterns)
        it.ignoredPatternsRegex.addAll(ignoredPatternsRegex)
        it.approvedPatternsRegex.addAll(approvedPatternsRegex)
    }

    /**
     * Breadth-first from projectDir, so files nearer the root are gathered before deeper ones.
     * Only an unreadable accepted file or a directory that cannot be listed turns the result into
     * a failure.
     */
    open fun traverseDirectoriesBFS(
        maxFilesThreshold: Int,
    ): Result<List<Path>> {
        val resultFiles = mutableListOf<Path>()
        val directories = ArrayDeque<Path>()
        directories.add(projectDir)

        // This is a FIFO queue: subdirectories are appended and taken from the front, so each
        // level is finished before the next one starts.
        while (directories.isNotEmpty()) {
            val currentDir = directories.removeFirst()

            val files = try {
                // Sorting makes the order of results repeatable for a given tree. use closes the
                // directory stream even if sorting throws.
                Files.list(currentDir).use { stream ->
                    stream.sorted().collect(Collectors.toList())
                }
            } catch (e: Exception) {
                // If a directory cannot be listed, the whole walk stops and the files found so far
                // are discarded.
                return Result.failure(e)
            }

            for (file in files) {
                if (file in ignoredCache) continue

                when {
                    Files.isDirectory(file) -> {
                        // Hidden directories are never queued. Other directories are queued
                        // without any pattern check, and their files are filtered one by one.
                        if (!file.fileName.name.startsWith(".")) {
                            directories.add(file)
                        }
                    }

                    Files.isRegularFile(file) -> {
                        if (file.acceptFile()) {
                            logger.debug("Accepted file: $file")

                            // Skip empty files and files of 1 MiB or more
                            val fileSize = Files.size(file)
                            // Sizes are in bytes: a file of 1,048,576 bytes is skipped and one of
                            // 1,048,575 is kept. Skipped files are not cached.
                            if (fileSize == 0L || fileSize >= 1_048_576L) {
                                continue
                            }

                            if (!Files.isReadable(file)) {
                                return Result.failure(IllegalStateException("$file is not readable ,probably there is no access to file"))
                            }

                            resultFiles.add(file)

                            // The check runs after adding, so with a threshold of 3 the walk
                            // returns at the third accepted file even if directories are still
                            // queued. A threshold of 0 still yields one file.
                            if (resultFiles.size >= maxFilesThreshold) {
                                logger.warn("Max count of files ($maxFilesThreshold) was reached, last file: $file")
                                return Result.success(resultFiles)
                            }
                        } else {
                            logger.debug("Ignored file: $file")
                            // Caching the file lets a later traversal on this reader, or on a
                            // copy, skip it at the first check.
                            ignoredCache.add(file)
                        }
                    }
                }
            }
        }

        return Result.success(resultFiles)
    }

    /**
     * A file passes only if it exists and is not a directory, its name starts with neither '~' nor
     * '.', it has an extension (so Makefile fails), and no ignore check matches it.
     */
    private fun Path.acceptFile() = this.run {
        return@run if (exists() && !isDirectory()) {
            if (fileName.name.startsWith("~") || fileName.name.startsWith(".")) {
                return@run false
            }
            // The IDE check runs only when PluginUtils.getProject returns a project. Otherwise the
            // regex lists decide alone.
            val project = PluginUtils.getProject()
            if (project != null) {
                extension.isNotEmpty() && !isPathIgnored(project, this) && !isIgnored(this)
            } else {
                extension.isNotEmpty() && !isIgnored(this)
            }
        } else {
            false
        }
    }

    private fun parseIgnorePatterns() {
        val initialPatterns = """
        .vscode/
        .cache/
        .idea/
        .gradle/
        */.*
        *~*
        build/
        *.gitignore
        *.exe
        *.so
        *.d
        *.slo
        *.lo
        *.o
        *.obj
        *.dylib
        *.dll
        *.out
        *.app
        *.class
        *.i*86
        *.x86_64
        *.hex
        *.out
        *.app
        *.jar
        *.war
        *.nar
        *.ear
        *.zip
        *.tar.gz
        *.tar.*
        *.rar
        *.exe
        *.dll
        *.bin
        *.so
        *.dylib
        *.out
        *.app
        *.msi
        *.apk
        *.jar
        *.bat
        *.cmd
        *.com
        *.scr
        *.cgi
        *.gadget
        *.pif
        *.wsf
        *.zip
        *.rar
        *.7z
        *.tar
        *.gz
        *.bz2
        *.xz
        *.iso
        *.tgz
        *.cab
        *.lzma
        *.z
        *.war
        *.ear
        *.arj
        *.ace
        *.pkg
        *.img
        *.sfx
        *.sit
        *.sitx
        *.jpg
        *.jpeg
        *.png
        *.gif
        *.bmp
        *.tiff
        *.ico
        *.svgz
        *.psd
        *.ai
        *.eps
        *.raw
        *.cr2
        *.nef
        *.orf
        *.sr2
        *.webp
        *.heic
        *.dng
        *.arw
        *.pef
        *.raf
        *.x3f
        *.mp3
        *.wav
        *.flac
        *.aac
        *.ogg
        *.wma
        *.m4a
        *.aiff
        *.alac
        *.mid
        *.midi
        *.pcm
        *.aif
        *.mp4
        *.avi
        *.mkv
        *.mov
        *.wmv
        *.flv
        *.mpeg
        *.mpg
        *.m4v
        *.3gp
        *.vob
        *.ogv
        *.rmvb
        *.pdf
        *.doc
        *.docx
        *.xls
        *.xlsx
        *.ppt
        *.pptx
        *.odt
        *.ods
        *.odp
        *.rtf
        *.pages
        *.numbers
        *.key
        *.db
        *.sqlite
        *.mdb
        *.accdb
        *.dbf
        *.sqlitedb
        *.frm
        *.ibd
        *.myd
        *.dat
        *.fdb
        *.cfg
        *.rom
        *.sav
        *.bak
        *.idx
        *.ttf
        *.otf
        *.woff
        *.woff2
        *.eot
        *.fon
        *.sys
        *.drv
        *.vxd
        *.cpl
        *.icns
        *.vmdk
        *.vdi
        *.vhd
        *.dmg
        *.qcow2
        *.iso
        *.msi
        *.pkg
        *.deb
        *.rpm
        *.sh
        *.run
        *.obj
        *.fbx
        *.stl
        *.3ds
        *.dae
        *.dxf
        *.gltf
        *.glb
        *.blend
        *.pak
        *.asset
        *.uasset
        *.bsa
        *.gcf
        *.vpk
        *.sav
        *.mxf
        *.mpg
        *.mts
        *.m2ts
        *.rom
        *.hex
        *.fw
    """
        // Each line still carries its indentation. appendToCorrectRegexList trims it and drops the
        // blank first and last lines.
        initialPatterns.lines().forEach { line ->
            appendToCorrectRegexList(line)
        }
    }

    private fun processGitignore() {
        val gitignorePath = projectDir.resolve(".gitignore")
        // Only the .gitignore at the project root is read.
        if (!gitignorePath.exists()) return

        gitignorePath.bufferedReader().useLines { lines ->
            lines.forEach { line ->
                appendToCorrectRegexList(line)
            }
        }
    }

    /**
     * A leading '!' wins over a trailing '/', so '!build/' becomes an approval, not a directory
     * rule.
     */
    private fun appendToCorrectRegexList(line: String) {
        val trimmedLine = line.trim()

        if (trimmedLine.isEmpty() || trimmedLine.startsWith("#")) return

        try {
            val regex = convertToRegex(trimmedLine.removePrefix("!"))
            when {
                trimmedLine.startsWith("!") -> approvedPatternsRegex.add(regex)
                trimmedLine.endsWith("/") -> ignoredDirOnlyPatterns.add(regex)
                else -> ignoredPatternsRegex.add(regex)
            }
        } catch (e: Exception) {
            // A pattern that does not convert to a valid regex is logged and dropped, and the
            // other patterns stay in effect.
            logger.warn("Invalid pattern: $line")
        }
    }

    /**
     * Approvals are checked first. For example, with '*.cfg' and '!app.cfg', the file src/app.cfg
     * is kept.
     */
    private fun isIgnored(filePath: Path): Boolean {
        // Windows separators become '/' so one set of regexes works on every platform.
        val relativePath = removeBasePath(filePath).toString().replace(File.separatorChar, '/')

        if (approvedPatternsRegex.any { it.matches(relativePath) }) {
            return false
        }

        if (ignoredDirOnlyPatterns.any { it.matches(relativePath) }) {
            return true
        }

        if (ignoredPatternsRegex.any { it.matches(relativePath) }) {
            return true
        }

        return false
    }

    private fun removeBasePath(fullPath: Path): Path {
        return if (fullPath.startsWith(projectDir)) {
            projectDir.relativize(fullPath)
        } else {
            fullPath.normalize()
        }
    }

    companion object {
        private val logger = Logger.getInstance(FileReader::class.java)

        fun isPathIgnored(project: Project, path: Path): Boolean {
            // A path that has no VirtualFile counts as not ignored.
            val virtualFile = VfsUtil.findFile(path, true) ?: return false
            val isIgnored = GitignoreProvider.isFileIgnored(project, virtualFile)
            logger.debug("Path $path is ignored: $isIgnored")
            return isIgnored
        }

        fun readFileContent(filePath: String): String {
            try {
                return File(filePath).readText(Charsets.UTF_8)
            } catch (e: IOException) {
                // The original exception is kept as the cause, and only the message gains the
                // path.
                throw IOException("Could not open file: $filePath", e)
            }
        }

        /**
         * matches() must cover the whole path. For example, '*.class' becomes (^|.*)[^/]*\.class
         * and matches a/b/C.class, while '/out' becomes ^out and matches only the path out.
         */
        fun convertToRegex(gitignorePattern: String): Regex {
            val regexPattern = StringBuilder()
            val startsWithRoot = gitignorePattern.startsWith("/")
            val isDirectory = gitignorePattern.endsWith("/")
            val pattern = gitignorePattern.removePrefix("/")

            var i = 0
            while (i < pattern.length) {
                // Characters other than *, ?, . and / are copied unescaped, so regex symbols such
                // as + or [ keep their regex meaning.
                when (val char = pattern[i]) {
                    '*' -> {
                        // Each star is handled on its own: the first of a pair emits .* and the
                        // second emits [^/]*. So ** spans slashes, while a lone * stays within one
                        // segment.
                        if (i + 1 < pattern.length && pattern[i + 1] == '*') {
                            regexPattern.append(".*")
                        } else {
                            regexPattern.append("[^/]*")
                        }
                    }

                    '?' -> regexPattern.append(".")
                    '.' -> regexPattern.append("\\.")
                    '/' -> regexPattern.append("/")
                    else -> regexPattern.append(char)
                }
                i++
            }

            if (isDirectory) {
                regexPattern.append(".*")
            }

            if (startsWithRoot) {
                regexPattern.insert(0, "^")
            } else {
                // Unrooted patterns may match after any prefix, including parent directories.
                regexPattern.insert(0, "(^|.*)")
            }

            return regexPattern.toString().toRegex()
        }
    }
}
