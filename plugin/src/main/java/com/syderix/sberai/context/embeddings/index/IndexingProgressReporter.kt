/*
 * Tracks indexing progress as two shared counters plus a failure flag, and pushes a debounced
 * progress value with that flag to a callback. Callers add total and processed counts, mark
 * failure or reset. Each change, and each IDE dumb-mode, scanning or dumb-indexing event, emits a
 * signal into a one-slot flow. A coroutine started at construction debounces those signals and
 * calls the callback with the current ratio, which reads zero while the IDE is dumb or scanning.
 */
package com.syderix.sberai.context.embeddings.index

import com.intellij.openapi.components.service
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.UnindexedFilesScannerExecutor
import com.intellij.util.indexing.diagnostic.ProjectDumbIndexingHistory
import com.intellij.util.indexing.diagnostic.ProjectIndexingActivityHistoryListener
import com.intellij.util.indexing.diagnostic.ProjectScanningHistory

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import kotlin.time.Duration.Companion.milliseconds

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.launch

@OptIn(FlowPreview::class)
internal class IndexingProgressReporter(
    private val project: Project,
    private val cs: CoroutineScope,
    callback: (Float, Boolean) -> Unit,
) : DumbService.DumbModeListener, ProjectIndexingActivityHistoryListener {
    private companion object {
        const val SIGNAL_NOTIFICATION_DEBOUNCE_MS = 100
    }

    private val totalItems = AtomicInteger(0)
    private val processedItems = AtomicInteger(0)
    val hasFailed = AtomicBoolean(false)
    /**
     * With one extra slot and DROP_OLDEST, emit never suspends and a burst of signals collapses
     * into one pending signal; replay 0 means nothing is kept for a later collector.
     */
    private val indexingProgressFlow =
        MutableSharedFlow<Unit>(
            replay = 0,
            extraBufferCapacity = 1,
            onBufferOverflow = BufferOverflow.DROP_OLDEST,
        )

    init {
        cs.launch {
            // Signals closer than 100 ms apart produce a single callback, fired once the flow has
            // been quiet for 100 ms, so frequent counter updates do not flood the callback.
            indexingProgressFlow
                .debounce(SIGNAL_NOTIFICATION_DEBOUNCE_MS.milliseconds)
                .collectLatest {
                    callback(getCurrentProgress(), hasFailed.get())
                }
        }
    }

    /**
     * The ratio is read when called rather than stored, so a dumb-mode or scanning change alters
     * the reported value without touching the counters.
     */
    fun getCurrentProgress(): Float =
        if (isDumbOrIndexing()) {
            0f
        } else {
            if (totalItems.get() == 0) {
                // Nothing (new) to index.
                1f
            } else {
                // For example, 30 processed of 120 total gives 0.25.
                processedItems.get().toFloat() / totalItems.get()
            }
        }

    private suspend fun reportProgress() {
        indexingProgressFlow.emit(Unit)
    }

    suspend fun addTotalItems(count: Int) {
        // Negative counts are clamped to zero, so the counters only grow until reset.
        totalItems.addAndGet(count.coerceAtLeast(0))
        reportProgress()
    }

    suspend fun addProcessedItems(count: Int) {
        processedItems.addAndGet(count.coerceAtLeast(0))
        reportProgress()
    }

    suspend fun notifyFailed() {
        hasFailed.set(true)
        reportProgress()
    }

    suspend fun reset() {
        totalItems.set(0)
        processedItems.set(0)
        hasFailed.set(false)
        // The signal after clearing makes the next callback report failure as false and, outside
        // dumb mode and scanning, progress as 1.
        reportProgress()
    }

    override fun enteredDumbMode() {
        // Listener methods are not suspending, so they launch a coroutine in cs to emit the
        // signal.
        cs.launch {
            reportProgress()
        }
    }

    override fun exitDumbMode() {
        cs.launch {
            reportProgress()
        }
    }

    override fun onStartedScanning(history: ProjectScanningHistory) {
        cs.launch {
            reportProgress()
        }
    }

    override fun onFinishedScanning(history: ProjectScanningHistory) {
        cs.launch {
            reportProgress()
        }
    }

    override fun onStartedDumbIndexing(history: ProjectDumbIndexingHistory) {
        cs.launch {
            reportProgress()
        }
    }

    override fun onFinishedDumbIndexing(history: ProjectDumbIndexingHistory) {
        cs.launch {
            reportProgress()
        }
    }

    private fun isDumbOrIndexing(): Boolean =
        if (DumbService.isDumb(project)) {
            // IDEA is in dumb mode
            true
        } else {
            // Running or queued file scanning counts as indexing even when the IDE is not in dumb
            // mode.
            if (project.service<UnindexedFilesScannerExecutor>().isRunning.value ||
                project.service<UnindexedFilesScannerExecutor>().hasQueuedTasks
            ) {
                // IDEA is scanning files or has scanning queued while out of dumb mode
                true
            } else {
                false
            }
        }
}
