package com.syderix.sberai.ctxmngr.filereader

import com.intellij.openapi.diagnostic.Logger
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.nio.file.Files
import java.nio.file.Path
import java.util.function.Predicate
import java.util.stream.Stream
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile

/**
 * Walks root level by level. Paths rejected by the filter are remembered, so later walks skip them
 * without testing them again.
 */
class FileReader(
    private val root: Path,
    private val filter: Predicate<Path>,
    ignoredPaths: Set<Path> = emptySet(),
) {
    /**
     * A new mutable copy, so the caller's set never changes. Insertion order is kept, so first()
     * is the oldest entry.
     */
    private val ignoredPaths = ignoredPaths.toMutableSet()

    companion object {
        const val MAX_IGNORED_FILES = 2000

        private val logger = Logger.getInstance(FileReader::class.java)

        /**
         * Reads a file and returns its content as a string
         *
         * @param file The path to the file to read
         * @return The content of the file as a string, or empty string if the file cannot be read
         */
        fun readFileContent(file: Path): String {
            // Bytes are decoded as UTF-8. An IOException is logged and yields "", so an unreadable
            // file looks the same as an empty one.
            return try {
                BufferedReader(
                    InputStreamReader(Files.newInputStream(file), Charsets.UTF_8),
                    8192
                ).use { reader ->
                    reader.readText()
                }
            } catch (e: IOException) {
                logger.warn("Could not read: $file", e)
                ""
            }
        }
    }

    constructor(
        root: Path,
        useLocalGitIgnore: Boolean = false,
        ignoredPaths: Set<Path> = emptySet(),
    ) : this(
        root = root,
        filter = FileFilter.newDefault(root, useLocalGitIgnore),
        ignoredPaths = ignoredPaths,
    )

    /**
     * Walks the file tree breadth-first and passes each accepted file path to the consumer
     *
     * @param maxFiles Maximum number of files to pass to the consumer
     * @param consumer Receives paths to files (not directories)
     */
    fun searchBreadthFirst(maxFiles: Int, consumer: (file: Path) -> Unit) {
        val queue = ArrayDeque<Path>()
        queue.add(root)
        var limit = maxFiles
        while (queue.isNotEmpty()) {
            val currentFolder = queue.removeFirst()
            // An IOException from listing a folder is not caught here and ends the whole walk.
            Files.list(currentFolder).use { paths: Stream<Path> ->
                for (path in paths.sorted().iterator()) {
                    // Remembered paths skip the filter entirely, even if the file has changed
                    // since.
                    if (ignoredPaths.contains(path)) {
                        continue
                    }
                    if (!filter.test(path)) {
                        addToIgnored(path)
                        continue
                    }
                    when {
                        path.isDirectory() -> queue.add(path)
                        path.isRegularFile() -> {
                            consumer(path)
                            // The count drops only after the consumer runs. So with maxFiles of 0
                            // or less, one file is still passed. With 3, the walk stops right
                            // after the third.
                            limit--
                            if (limit <= 0) {
                                queue.clear()
                                logger.debug("Max number of files ($maxFiles) was reached!")
                                break
                            }
                        }
                    }
                }
            }
        }
    }

    private fun addToIgnored(path: Path) {
        if (ignoredPaths.size >= MAX_IGNORED_FILES) {
            // Once the set is at the cap, each addition evicts the oldest entry.
            ignoredPaths.remove(ignoredPaths.first())
        }
        ignoredPaths.add(path)
        logger.debug("Ignored path: $path")
    }
}
