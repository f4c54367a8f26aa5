/*
 * Keeps an in-memory similarity index of project files and answers snippet queries against it. Two
 * daemon threads feed it: one periodically rescans the configured roots and rebuilds the index,
 * and the other drains a queue of opened-tab updates that getSnippets enqueues. Both derive a new
 * SimilarityData from the current snapshot through updateState and publish it with
 * compare-and-set, so an update that loses a race is dropped, not merged. getSnippets only reads
 * the latest snapshot and never waits for indexing. Indexing happens only after start; stop
 * interrupts both loops.
 */
package com.syderix.sberai.ctxmngr.helper

import com.intellij.openapi.diagnostic.Logger
import com.syderix.sberai.ctxmngr.utils.ConfigFileHelper
import java.nio.file.Path
import java.time.Duration
import java.time.Instant
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread
import kotlin.math.max
import kotlin.math.min
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import org.jetbrains.annotations.TestOnly

class SimilarityProcessor(
    internal val config: ConfigFileHelper,
    internal val projectDir: Path,
    internal val featureFlags: FeatureFlags = FeatureFlags(),
    internal val roots: Collection<Path> = listOf(),
    data: SimilarityData? = null,
) {
    companion object {
        const val SIMILARITY_VERSION = "3.01"
        private val logger = Logger.getInstance(SimilarityProcessor::class.java)
    }

    /**
     * Latest published snapshot. It is null until the first update is published or after
     * detachSimilarityData, unless one is passed to the constructor.
     */
    private val data = AtomicReference(data)
    /**
     * Filled by getSnippets on caller threads and drained one task at a time by the task thread.
     */
    private val tasksQueue: LinkedBlockingQueue<LoadOpenedFileTask> = LinkedBlockingQueue()

    /**
     * The project directory is scanned only when the flag is on, and distinctRoots removes it from
     * the extra roots so it is not read twice.
     */
    private val readers = Readers(buildList {
        if (featureFlags.useProjectPathIndexing) add(projectDir)
        addAll(roots.distinctRoots())
    }, featureFlags.useLocalGitignore)
    private val analyzers = Analyzers(config.maxCharsPerSnippet)

    /**
     * Used only to number reindex runs in the log.
     */
    private val generation = AtomicInteger(0)

    private var indexingJob: Thread? = null
    private var taskJob: Thread? = null

    /**
     * A thread that was never created counts as not alive, so start can test both fields without
     * null checks.
     */
    private val Thread?.isAlive: Boolean
        get() = (this?.isAlive == true)

    init {
        logger.info(
            buildString {
                append("Initialized with version: $SIMILARITY_VERSION")
                append(", ", projectDir)
                append(", ", featureFlags)
                append(", ", roots.joinToString())
            }
        )
    }

    @Synchronized
    fun start() {
        // When runtime indexing is off, indexingJob is never alive, so each call gets past this
        // check and only recreates the task thread if it has died.
        if (taskJob.isAlive && indexingJob.isAlive) return
        logger.info("Starting...")
        if (featureFlags.useRuntimeIndexing && !indexingJob.isAlive) {
            indexingJob = thread(isDaemon = true, name = "bm25-indexer") {
                logger.info("Starting indexing loop...")
                // Backdating by one interval makes the first loop iteration rebuild at once.
                var lastRun = Instant.now().minusMillis(config.pollingIntervalMs)
                while (!Thread.currentThread().isInterrupted) {
                    try {
                        if (elapsedMillis(lastRun) >= config.pollingIntervalMs) {
                            rebuildIndex()
                            lastRun = Instant.now()
                        } else {
                            // The 100 ms sleep bounds how late an interrupt or an elapsed interval
                            // is noticed.
                            Thread.sleep(100)
                        }
                    } catch (e: InterruptedException) {
                        // The interrupted sleep cleared the flag, and setting it again is what
                        // ends the while loop.
                        Thread.currentThread().interrupt()
                        logger.info("Leaving indexing loop...")
                    } catch (t: Throwable) {
                        // Other failures are logged and the loop continues; lastRun is not
                        // updated, so the rebuild is retried on the next iteration.
                        logger.error("Error in indexing loop", t)
                    }
                }
            }
        }

        if (!taskJob.isAlive) {
            taskJob = thread(isDaemon = true, name = "bm25-task-processor") {
                logger.info("Starting task loop...")
                while (!Thread.currentThread().isInterrupted) {
                    try {
                        processTasks()
                    } catch (e: InterruptedException) {
                        Thread.currentThread().interrupt()
                        logger.info("Leaving task loop...")
                    } catch (t: Throwable) {
                        logger.error("Error in task loop", t)
                    }
                }
            }
        }
        logger.info("Started")
    }

    /**
     * Threads are only interrupted, not joined, so they may still be running briefly after this
     * returns.
     */
    @Synchronized
    fun stop() {
        logger.info("Stopping...")
        try {
            indexingJob?.interrupt()
        } catch (t: Throwable) {
            logger.warn("Unable to interrupt indexer", t)
        }
        try {
            taskJob?.interrupt()
        } catch (t: Throwable) {
            logger.warn("Unable to interrupt task processor", t)
        }
    }

    fun getSnippets(
        file: Path, content: String, cursorIndex: Int,
        openedFiles: List<Pair<Path, String>>,
    ): List<FileSnippet> {
        // Empty content returns before anything is enqueued.
        if (content.isEmpty()) return emptyList()
        val potentialTopFiles = openedFiles.map(Pair<Path, String>::first) + listOf(file)
        // Replaces a pending task for the same file, and also drops entries while the queue holds
        // more than three, keeping the backlog small.
        tasksQueue.removeIf { it.keyFile == file || tasksQueue.size > 3 }
        tasksQueue.offer(
            LoadOpenedFileTask(file, openedFiles + Pair(file, content))
        )

        // The search uses whatever snapshot is current, so the edit just enqueued shows up only
        // after the task thread publishes it.
        val data = data.get() ?: return emptyList()
        val query = toQuery(file, content, cursorIndex)
        // The queried file is excluded from its own results before the count is capped.
        return data.search(query, potentialTopFiles)
            .filterNot { it.file == file }
            .take(config.numSnippetsPerFile)
    }

    /**
     * Returns the current snapshot and clears it; the next updateState then starts from an empty
     * Builder.
     */
    fun detachSimilarityData() = data.getAndSet(null)

    @TestOnly
    internal fun read(timeoutMs: Int = 10000, block: (SimilarityData) -> Unit) {
        val t0 = System.currentTimeMillis()
        while (data.get() == null) {
            if (System.currentTimeMillis() - t0 >= timeoutMs) {
                throw IllegalStateException("Wait for data timed out!")
            }
            Thread.sleep(15)
        }
        block(data.get()!!)
    }

    @TestOnly
    internal fun waitFor(timeoutMs: Int = 10000, block: (SimilarityData?) -> Boolean) {
        // Counts only sleep time, so time spent inside block does not count toward the timeout.
        var elapsed = 0
        while (!block(data.get())) {
            if (elapsed >= timeoutMs) {
                throw IllegalStateException("Wait timed out!")
            }
            Thread.sleep(15)
            elapsed += 15
        }
    }

    private fun elapsedMillis(instant: Instant) = Duration.between(instant, Instant.now()).toMillis()

    private fun toQuery(
        file: Path, content: String, cursor: Int
    ): Set<String> {
        // The window is aligned to the cursor's 100-character block. For example, cursor 437 gives
        // idx 400, st 250 and fn 500; cursor 50 gives st 0 and fn min(250, length).
        val idx = cursor - cursor % 100
        val st = max(0, idx - 150)
        val fn = min(st + 250, content.length)
        val queryChunk = content.substring(st, fn)
        // Only the analyzer's keys form the query, and a null analysis gives an empty query.
        return analyzers.analyze(file, queryChunk)?.keys ?: emptySet()
    }

    private fun rebuildIndex() {
        val gen = generation.incrementAndGet()
        logger.info("Reindexing project directory: $projectDir")
        // This block always returns toData(), so every rebuild publishes a new snapshot even when
        // no file changed.
        updateState {
            readers.findAll(config.maxFilesThreshold) { file ->
                load(file, analyzers)
            }
            toData().also {
                logger.info(buildString {
                    append(modificationCount)
                    append(" new files loaded. Total files: ", it.filesInfos.size)
                    append(", snippets: ", it.storage.size)
                })
            }
        }
        logger.info("Reindexing #$gen completed.")
    }

    /**
     * Optimistic update: the builder is seeded from the snapshot read here. If another thread
     * publishes first, compareAndSet fails and this result is discarded without a retry.
     */
    private fun updateState(block: SimilarityData.Builder.() -> SimilarityData?) {
        val t0 = Instant.now()
        val expected = data.get()
        val builder = expected?.toBuilder() ?: SimilarityData.Builder()
        // A null block result means nothing changed, so nothing is published.
        val newValue = block(builder) ?: return

        if (!data.compareAndSet(expected, newValue)) {
            if (logger.isDebugEnabled)
                logger.debug("State already changed!")
        } else {
            if (logger.isDebugEnabled) {
                val delta = Duration.between(t0, Instant.now())
                logger.debug(buildString {
                    append("State updated in ")
                    append(delta.toKotlinDuration)
                    append(".")
                })
            }
        }
    }

    /**
     * Example: 2 s plus 500000000 ns becomes a Kotlin Duration of 2.5 s.
     */
    private val Duration.toKotlinDuration
        get() = seconds.toDuration(DurationUnit.SECONDS) + nano.toDuration(DurationUnit.NANOSECONDS)

    private fun processTasks() {
        // poll does not block; the 50 ms sleep keeps an empty queue from busy-looping and lets an
        // interrupt end the loop.
        val task = tasksQueue.poll()
        if (task == null) {
            Thread.sleep(50)
            return
        }

        if (logger.isDebugEnabled) {
            logger.debug("Processing task for file: ${task.keyFile}")
        }
        updateState {
            task.openedTabs.forEach { (filePath, content) ->
                processOpenedFile(
                    filePath, content,
                    config.minSizeDiffReindexingFileThreshold,
                    analyzers
                )
            }
            // Publishes only when processing the tabs changed something.
            if (modified) toData() else null
        }
        Thread.sleep(5)
    }

    /**
     * Example: roots /p/a, /p/a/b and /q with projectDir /p and the flag on. /p/a and /p/a/b fall
     * under /p and are dropped, leaving /q. With the flag off, only /p/a/b is dropped.
     */
    private fun Collection<Path>.distinctRoots(): Set<Path> {
        val source = if (featureFlags.useProjectPathIndexing) this + projectDir else this
        return toMutableSet().apply {
            // nested roots are dropped, only the outermost ones are kept
            removeAll { dir1 ->
                source.any { dir2 ->
                    dir1 != dir2 && dir1.startsWith(dir2)
                }
            }
            // The project directory is removed because Readers adds it separately when the flag is
            // on.
            removeIf { it == projectDir }
        }.toSet()
    }

}
