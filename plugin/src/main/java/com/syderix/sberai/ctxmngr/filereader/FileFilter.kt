/*
 * Decides whether a path under a root directory should be walked or read. Readability and,
 * optionally, gitignore rules are checked first. Directories then pass if they are traversable and
 * not dot-named, while regular files must also clear the extension set in IgnoredExtensions and
 * the name, extension and size checks. Each rejection logs a debug message, built only when debug
 * logging is on.
 */
package com.syderix.sberai.ctxmngr.filereader

import com.intellij.openapi.diagnostic.Logger
import com.syderix.sberai.util.provider.GitignoreUtils
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.function.Predicate
import kotlin.io.path.extension
import kotlin.io.path.name

class FileFilter(
    private val rootDir: Path,
    private val useLocalGitIgnore: Boolean,
) : Predicate<Path> {

    /**
     * Checks run in a fixed order and the first failure returns false. A path that is neither a
     * directory nor a regular file is rejected, as is a directory that is not executable or whose
     * name starts with a dot, such as .git.
     */
    override fun test(file: Path): Boolean {
        if (!Files.isReadable(file)) {
            if (logger.isDebugEnabled) {
                logger.debug("$file is not readable, skipping")
            }
            return false
        }
        if (isIgnoredByGitignore(file)) {
            if (logger.isDebugEnabled) {
                logger.debug("$file is ignored by gitignore, skipping")
            }
            return false
        }
        if (Files.isDirectory(file) && Files.isExecutable(file) && !file.name.startsWith(".")) {
            return true
        } else if (Files.isRegularFile(file)) {
            if (isIgnoredByExtension(file)) {
                if (logger.isDebugEnabled) {
                    logger.debug("$file has ignored extension, skipping")
                }
                return false
            }
            if (acceptFile(file)) {
                return true
            }
        }
        return false
    }

    private fun isIgnoredByExtension(file: Path): Boolean {
        val ext = file.extension.lowercase()
        // The isNotEmpty guard keeps extensionless names out of the set lookup, and lowercasing
        // makes PNG and png match alike.
        return ext.isNotEmpty() && ext in IgnoredExtensions.ALL
    }

    private fun acceptFile(file: Path): Boolean {
        if (!Files.exists(file)) {
            if (logger.isDebugEnabled) {
                logger.debug("$file does not exists or is directory, skipping")
            }
            return false
        }
        if (file.name.startsWith("~") || file.name.startsWith(".")) {
            if (logger.isDebugEnabled) {
                logger.debug("$file has wrong name, skipping")
            }
            return false
        }
        if (file.extension.isEmpty()) {
            if (logger.isDebugEnabled) {
                logger.debug("$file has no extension, skipping")
            }
            return false
        }
        // A size that cannot be read becomes 0, which is below MIN_FILE_SIZE, so such a file is
        // rejected.
        val size = try {
            Files.size(file)
        } catch (_: IOException) {
            0L
        }
        // Both bounds are inclusive: a 19-byte file is rejected, files of 20 and 262144 bytes are
        // accepted, and a 262145-byte file is rejected.
        if (size < MIN_FILE_SIZE || size > MAX_FILE_SIZE) {
            if (logger.isDebugEnabled) {
                logger.debug("$file size not in acceptable range, skipping")
            }
            return false
        }
        return true
    }

    private fun isIgnoredByGitignore(file: Path): Boolean {
        // Short-circuits, so GitignoreUtils is consulted only when useLocalGitIgnore is set.
        return useLocalGitIgnore && GitignoreUtils.isIgnored(rootDir, file)
    }


    companion object {

        private val logger = Logger.getInstance(FileFilter::class.java)

        const val MIN_FILE_SIZE = 20
        const val MAX_FILE_SIZE = 256 * 1024

        fun newDefault(
            root: Path,
            useLocalGitIgnore: Boolean,
        ): FileFilter {
            return FileFilter(root, useLocalGitIgnore)
        }
    }
}
