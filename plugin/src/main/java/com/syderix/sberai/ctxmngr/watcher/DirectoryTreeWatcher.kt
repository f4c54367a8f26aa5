/*
 * Watches whole directory trees by registering every subdirectory with one NIO WatchService,
 * because a single watch key reports only a folder's direct children. keyWatchers maps each
 * registered folder to its key and to the root it was added under; roots themselves store null.
 * Callers add roots and then call poll repeatedly. Each poll blocks for one signalled key,
 * registers newly created subtrees, unregisters deleted folders and reports every event together
 * with its root. close shuts the service down.
 */
package com.syderix.sberai.ctxmngr.watcher

import com.intellij.openapi.diagnostic.Logger
import java.io.IOException
import java.nio.file.FileSystems
import java.nio.file.FileVisitResult
import java.nio.file.FileVisitor
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardWatchEventKinds.ENTRY_CREATE
import java.nio.file.StandardWatchEventKinds.ENTRY_DELETE
import java.nio.file.StandardWatchEventKinds.ENTRY_MODIFY
import java.nio.file.WatchEvent
import java.nio.file.WatchKey
import java.nio.file.WatchService
import java.nio.file.attribute.BasicFileAttributes
import java.util.concurrent.ConcurrentHashMap
import kotlin.io.path.isDirectory

/**
 * Wraps Java's NIO [WatchService] to watch whole directory trees.
 * Changes are delivered through blocking [poll] calls.
 */
class DirectoryTreeWatcher {
    companion object {
        private val logger = Logger.getInstance(DirectoryTreeWatcher::class.java)
    }

    data class Event(
        val kind: WatchEvent.Kind<Path>,
        val root: Path?,
        val path: Path
    )

    data class PathInfo(
        val key: WatchKey,
        val root: Path? = null,
    )

    /**
     * Keys are absolute, normalized folder paths.
     */
    private val keyWatchers = ConcurrentHashMap<Path, PathInfo>()
    private val watchService: WatchService = FileSystems.getDefault().newWatchService()

    fun poll(callback: (event: Event) -> Unit) {
        /**
         * take blocks until some key is signalled and throws ClosedWatchServiceException once
         * close has run.
         */
        val key = watchService.take()
        val basePath = key.watchable() as Path
        /**
         * A subfolder resolves to its stored root. A root's own entry holds null, and a key
         * already dropped from the map falls back to basePath itself.
         */
        val root = keyWatchers[basePath]?.root ?: basePath

        try {
            for (event in key.pollEvents()) {
                when (event.kind()) {
                    ENTRY_MODIFY -> {
                        val context = event.context() as Path
                        // Contexts are names relative to the watched folder, so base /p/src with
                        // context a.kt gives /p/src/a.kt.
                        val fullPath = basePath.resolve(context).normalize()
                        callback(Event(ENTRY_MODIFY, root, fullPath))
                    }

                    ENTRY_CREATE -> {
                        val context = event.context() as Path
                        val fullPath = basePath.resolve(context).normalize()
                        // The new directory may already hold subfolders, so the whole subtree is
                        // walked (fullPath included) and each folder is registered under the same
                        // root.
                        if (fullPath.isDirectory()) {
                            Files.walk(fullPath).use { paths ->
                                paths.filter { it.isDirectory() }.forEach { addFolder(it, root) }
                            }
                        }
                        callback(Event(ENTRY_CREATE, root, fullPath))
                    }

                    ENTRY_DELETE -> {
                        val context = event.context() as Path
                        val fullPath = basePath.resolve(context).normalize()
                        // The deleted path no longer exists on disk, so look it up among the watched folders
                        if (keyWatchers.containsKey(fullPath)) {
                            // false treats fullPath as a subfolder, so its entry and every entry
                            // below it are cancelled and dropped.
                            removeFolder(fullPath, false)
                        }
                        callback(Event(ENTRY_DELETE, root, fullPath))
                    }
                }
            }
        } finally {
            // reset re-arms the key so further events for this folder are queued; it runs even
            // when the callback throws.
            key.reset()
        }
    }

    fun add(path: Path) {
        val normalizedPath = path.toAbsolutePath().normalize()

        // If the path is already a subfolder, computeIfAbsent returns the existing entry with a
        // non-null root and add fails. Re-adding a root only walks the tree again.
        val pathInfo = addFolder(normalizedPath, null)
        if (pathInfo.root != null) {
            error("Path $path already added as subdirectory of ${pathInfo.root}")
        }

        var folders = 0
        // Unreadable entries are skipped because visitFileFailed returns CONTINUE.
        Files.walkFileTree(normalizedPath, object : FileVisitor<Path> {
            override fun preVisitDirectory(directory: Path, attrs: BasicFileAttributes): FileVisitResult {
                // The first visit is the root itself, already stored with a null root, so it stays
                // a root; folders counts it too.
                addFolder(directory, normalizedPath)
                folders++
                return FileVisitResult.CONTINUE
            }

            override fun postVisitDirectory(dir: Path, exc: IOException?): FileVisitResult {
                return FileVisitResult.CONTINUE
            }

            override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                return FileVisitResult.CONTINUE
            }

            override fun visitFileFailed(file: Path, exc: IOException): FileVisitResult {
                return FileVisitResult.CONTINUE
            }
        })

        logger.info("Added directory: $path (with $folders subdirectories)")
    }

    fun remove(path: Path) {
        val normalizedPath = path.toAbsolutePath().normalize()

        // true demands a root, so a subfolder raises an error, while an unknown path returns
        // silently.
        removeFolder(normalizedPath, true)
    }

    fun close() {
        watchService.close()
    }

    private fun addFolder(path: Path, root: Path?): PathInfo {
        // Each folder is registered at most once. If register throws, for example because the
        // folder vanished, no entry is stored.
        return keyWatchers.computeIfAbsent(path) {
            val watchKey = path.register(
                watchService, ENTRY_CREATE, ENTRY_DELETE, ENTRY_MODIFY
            )
            PathInfo(watchKey, root)
        }
    }

    private fun removeFolder(path: Path, shouldBeRoot: Boolean) {
        val pathInfo = keyWatchers[path] ?: return

        if (pathInfo.root != null && shouldBeRoot) {
            error("Could not remove subpath: $path")
        }
        keyWatchers.remove(path)

        // For a root, entries whose stored root is this path count as its subfolders; for a
        // subfolder, every entry below its path does.
        val tailEntries = keyWatchers.filter { (key, value) ->
            if (shouldBeRoot) value.root == path else key.startsWith(path)
        }
        // Cancelled keys stop delivering events; their map entries are then removed by path.
        tailEntries.forEach { (_, info) ->
            info.key.cancel()
        }
        pathInfo.key.cancel()

        val tailPaths = tailEntries.map { (k, _) -> k }
        keyWatchers.keys.removeAll(tailPaths)

        logger.info("Removed directory: $path (with ${tailEntries.size} subkey(s))")
    }
}
