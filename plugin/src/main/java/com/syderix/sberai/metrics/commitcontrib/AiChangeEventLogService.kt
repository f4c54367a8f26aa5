/*
 * Keeps a per-project append-only log of AI change events as one JSON object per line in the cache
 * directory. Appends and prunes go to a single-thread disk executor, so they run one at a time in
 * submission order, while getEvents parses the whole file on the caller's thread. Pruning rewrites
 * the file through a temp file and atomic move. Dispose waits briefly for queued disk work.
 */
package com.syderix.sberai.metrics.commitcontrib

import com.fasterxml.jackson.databind.ObjectMapper
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.util.concurrency.AppExecutorUtil
import com.syderix.sberai.client.util.ObjectMapperUtils
import com.syderix.sberai.util.CacheFileUtils
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit

@Service(Service.Level.PROJECT)
class AiChangeEventLogService(private val project: Project) : Disposable {
    private val mapper: ObjectMapper = ObjectMapperUtils.getInstance()

    /**
     * One thread keeps queued appends and prune rewrites from interleaving on the file.
     */
    private val diskExecutor: ExecutorService = AppExecutorUtil.createBoundedApplicationPoolExecutor(
        "AiChangeEventLog-disk", 1
    )

    @Volatile
    private var lastPrunedAt = 0L

    /**
     * Resolved on first access, which also creates the parent directory.
     */
    private val logFile: Path by lazy {
        val file = CacheFileUtils.resolveFile(project, RELATIVE_PATH)
        file.parent?.let { Files.createDirectories(it) }
        file
    }

    fun append(event: AiChangeEvent) {
        diskExecutor.submit { appendToDisk(event) }
    }

    /**
     * Reads on the calling thread, so events still queued for append are not returned yet.
     */
    fun getEvents(since: Long): List<AiChangeEvent> {
        return loadFromDisk().filter { it.timestamp >= since }
    }

    fun prune(olderThanMs: Long) {
        val now = System.currentTimeMillis()
        // lastPrunedAt starts at 0, so the first call proceeds; later calls within 24 hours return
        // at once, even if that rewrite failed.
        if (now - lastPrunedAt < PRUNE_INTERVAL_MS) return
        lastPrunedAt = now
        diskExecutor.submit {
            // With a 30-day olderThanMs, an event stamped 31 days before now falls below the
            // cutoff and is dropped.
            val cutoff = now - olderThanMs
            val all = loadFromDisk()
            val remaining = all.filter { it.timestamp >= cutoff }
            if (remaining.size < all.size) {
                log.debug("Pruned ${all.size - remaining.size} old AI change events")
                rewriteDisk(remaining)
            }
        }
    }

    private fun loadFromDisk(): List<AiChangeEvent> {
        return try {
            if (!Files.exists(logFile)) return emptyList()
            Files.readAllLines(logFile, Charsets.UTF_8)
                .filter { it.isNotBlank() }
                .mapNotNull { line ->
                    try {
                        // A bad line is logged and skipped, so one corrupt entry does not lose the
                        // rest.
                        mapper.readValue(line, AiChangeEvent::class.java)
                    } catch (e: Exception) {
                        log.warn("Skipping corrupt JSONL line in AI change event log", e)
                        null
                    }
                }
        } catch (e: IOException) {
            log.warn("Failed to load AI change event log", e)
            emptyList()
        }
    }

    /**
     * Opens, writes one line and closes per event; CREATE lets the first append make the file.
     */
    private fun appendToDisk(event: AiChangeEvent) {
        try {
            val line = mapper.writeValueAsString(event)
            Files.newBufferedWriter(
                logFile, Charsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND
            ).use { writer ->
                writer.write(line)
                writer.newLine()
            }
        } catch (e: IOException) {
            log.warn("Failed to append AI change event to disk", e)
        }
    }

    private fun rewriteDisk(remaining: List<AiChangeEvent>) {
        try {
            // The temp file sits in the log's own directory so the atomic move stays on one file
            // system.
            val tempFile = Files.createTempFile(logFile.parent, ".tmp-", ".jsonl")
            try {
                Files.newBufferedWriter(tempFile, Charsets.UTF_8).use { writer ->
                    for (event in remaining) {
                        writer.write(mapper.writeValueAsString(event))
                        writer.newLine()
                    }
                }
                Files.move(
                    tempFile, logFile,
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE
                )
            } catch (e: Exception) {
                // Removes the partial temp file, then rethrows so the outer catch logs
                // IOExceptions.
                Files.deleteIfExists(tempFile)
                throw e
            }
        } catch (e: IOException) {
            log.warn("Failed to rewrite AI change event log", e)
        }
    }

    override fun dispose() {
        diskExecutor.shutdown()
        try {
            // Queued tasks get up to five seconds; after that shutdownNow drops any not yet
            // started.
            if (!diskExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                log.warn("Timed out waiting for AI change log disk tasks to finish")
                diskExecutor.shutdownNow()
            }
        } catch (e: InterruptedException) {
            diskExecutor.shutdownNow()
            Thread.currentThread().interrupt()
        }
    }

    companion object {
        private const val RELATIVE_PATH = "ai-change-events/events.jsonl"
        private val log = Logger.getInstance(AiChangeEventLogService::class.java)
        const val RETENTION_MS = 30L * 24 * 60 * 60 * 1000 // 30 days
        private const val PRUNE_INTERVAL_MS = 24L * 60 * 60 * 1000 // 24h
    }
}
