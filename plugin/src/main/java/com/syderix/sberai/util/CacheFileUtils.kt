/*
 * Stores and reads JSON state files in a per-project cache directory supplied by the IDE.
 * resolveFile is the entry point for the other three methods and creates that directory on every
 * call. tryLoadState and saveState go through ObjectMapperUtils.bigObjectMapper, and listFiles
 * maps the direct entries of a subdirectory. Load and save failures are logged and returned as
 * null or false rather than thrown, while listFiles lets its exceptions propagate.
 */
package com.syderix.sberai.util

import com.fasterxml.jackson.core.type.TypeReference
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import java.nio.file.Files
import java.nio.file.Path

object CacheFileUtils {
    private val logger: Logger = Logger.getInstance(CacheFileUtils::class.java)
    // Если меняется, надо иметь ввиду новое расположение кеша.
    private const val PROJECT_CACHE_DIR = "tellavan"

    fun resolveFile(project: Project, fileName: String): Path {
        val cacheDir = ProjectUtil.getProjectCachePath(project, PROJECT_CACHE_DIR, false)
        // createDirectories does nothing if the directory already exists, so repeated calls are
        // harmless; the returned file itself is never created here.
        Files.createDirectories(cacheDir)
        // fileName may hold subpath segments such as "dir/state.json", which is why saveState also
        // creates the parent.
        return cacheDir.resolve(fileName)
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> tryLoadState(project: Project, fileName: String, typeRef: TypeReference<T>): T? {
        return try {
            val file = resolveFile(project, fileName)
            // A missing file gives null, the same result as a failed read, so callers cannot tell
            // the two apart.
            if (Files.exists(file)) {
                logger.info("Loading state from $file...")
                val t0 = System.currentTimeMillis()
                // The TypeReference carries generic type information, for example List<Foo>, which
                // a plain Class cannot express.
                val state: T = ObjectMapperUtils.bigObjectMapper.readValue(file.toFile(), typeRef)
                logger.info("Loaded in ${System.currentTimeMillis() - t0} ms")
                state
            }
            else {
                null
            }
        } catch (e: Exception) {
            logger.warn("Failed to load chat history!", e)
            null
        }
    }

    fun saveState(project: Project, fileName: String, value: Any): Boolean {
        return try {
            val file = resolveFile(project, fileName)
            file.parent?.let { Files.createDirectories(it) }
            logger.info("Saving state to $file...")
            val t0 = System.currentTimeMillis()
            // An existing file is overwritten.
            ObjectMapperUtils.bigObjectMapper.writeValue(file.toFile(), value)
            logger.info("Saved in ${System.currentTimeMillis() - t0} ms")
            true
        } catch (e: Exception) {
            logger.warn("Failed to save state!", e)
            false
        }
    }

    /**
     * Maps the entries of a cache subdirectory that match [predicate]; null results are skipped.
     * A missing directory gives an empty list.
     */
    fun <V : Any> listFiles(project: Project, directoryName: String, predicate: (Path) -> Boolean, mapper: (Path) -> V?): List<V> {
        val dir = resolveFile(project, directoryName)
        // resolveFile creates only the cache root, so a missing subdirectory or a plain file with
        // that name returns an empty list.
        if (!Files.isDirectory(dir)) return emptyList()
        // use closes the directory stream. Only direct children are listed, and exceptions from
        // predicate or mapper escape to the caller.
        return Files.list(dir).use { paths -> paths.filter(predicate).toList().mapNotNull(mapper) }
    }
}
