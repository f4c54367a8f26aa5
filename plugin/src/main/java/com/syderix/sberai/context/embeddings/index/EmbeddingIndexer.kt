/*
 * Fills embedding storages with entities read from file-based indexes, either for the whole
 * project or for a list of changed files. collectAndSendEntities opens one bounded channel per
 * enabled index type and launches a consumer that writes batches into that type's storage.
 * Producer code reads index values and sends them into those channels: launchFetchingEntities for
 * a full run, fetchEntities for a file list. Producers add to progressReporter's totals and
 * consumers add processed counts or mark failure. The first full index call registers a file
 * change listener that sends later changes down the file-list path.
 */
package com.syderix.sberai.context.embeddings.index

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.readAction
import com.intellij.openapi.application.smartReadAction
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.VirtualFileWithId
import com.intellij.platform.util.coroutines.childScope
import com.intellij.platform.util.coroutines.forEachConcurrent
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.util.EventDispatcher
import com.intellij.util.getApplication
import com.intellij.util.indexing.FileBasedIndex
import com.intellij.util.indexing.FileBasedIndexScanUtil
import com.intellij.util.indexing.ID
import com.intellij.util.indexing.diagnostic.ProjectIndexingActivityHistoryListener
import com.syderix.sberai.agent.services.IgnoreService
import com.syderix.sberai.context.IndexingListener
import com.syderix.sberai.context.embeddings.EmbeddingsStorage
import com.syderix.sberai.context.embeddings.SemanticSearchCoroutineScope
import com.syderix.sberai.context.index.entities.IndexableEntity
import com.syderix.sberai.context.psi.LocalPsiKnowledgeBase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicBoolean

class EmbeddingIndexer(project: Project, private val cs: CoroutineScope) : Disposable {
    /**
     * Full-project fetching runs on at most 8 threads of the default dispatcher, while
     * changed-file iteration below is capped at 4.
     */
    private val indexingContext = Dispatchers.Default.limitedParallelism(8)
    private val filesIterationContext = Dispatchers.Default.limitedParallelism(4)
    private val indexingEventsDispatcher: EventDispatcher<IndexingListener> =
        EventDispatcher.create(IndexingListener::class.java)
    /**
     * Makes sure the file change listener is registered only once, even when index is called
     * repeatedly or concurrently.
     */
    private val isFileListenerAdded = AtomicBoolean(false)
    private val progressReporter = IndexingProgressReporter(project, cs) { progress, hasFailed ->
        indexingEventsDispatcher.multicaster.onProgress(progress, hasFailed)
    }

    init {
        @Suppress("UnstableApiUsage")
        project.messageBus.connect(this).subscribe(DumbService.DUMB_MODE, progressReporter)
        @Suppress("UnstableApiUsage")
        getApplication().messageBus.connect(this).subscribe(
            ProjectIndexingActivityHistoryListener.TOPIC,
            progressReporter
        )
    }

    fun addListener(disposable: Disposable, listener: IndexingListener) {
        indexingEventsDispatcher.addListener(listener, disposable)
        // Pushes the current state at once, so a new listener does not have to wait for the next
        // progress event.
        listener.onProgress(progressReporter.getCurrentProgress(), progressReporter.hasFailed.get())
    }

    suspend fun index(project: Project) {
        // Progress counters start again from zero on every full run.
        progressReporter.reset()
        if (isFileListenerAdded.compareAndSet(false, true)) {
            addFileListener()
        }
        // The work belongs to the semantic search scope rather than the caller, so cancelling the
        // caller stops the wait at join but not this job.
        val job = SemanticSearchCoroutineScope.getScope(project).launch(indexingContext) {
            collectAndSendEntities(project) { indexToChannel ->
                coroutineScope {
                    for ((indexId, channel) in indexToChannel) {
                        channel?.let { launchFetchingEntities(indexId.toID(), it, project) }
                    }
                }
            }
        }
        job.join()
    }

    private fun addFileListener() {
        val listener = SemanticSearchFileChangeListener(
            cs.childScope("Embedding file change listener scope"),
            ::index
        )
        VirtualFileManager.getInstance().addAsyncFileListener(listener, this)
    }

    private suspend fun index(project: Project, files: List<VirtualFile>) {
        collectAndSendEntities(project) { indexToChannel ->
            val job = SemanticSearchCoroutineScope.getScope(project).launch(filesIterationContext) {
                // Up to 4 files are handled at once, and each file is read for every enabled index
                // type.
                files.forEachConcurrent(concurrency = 4) { file ->
                    indexToChannel.forEach { (indexId, channel) ->
                        channel?.let { fetchEntities(file, indexId.toID(), it, project) }
                    }
                }
            }
            job.join()
        }
    }

    private suspend fun fetchEntities(
        file: VirtualFile,
        indexId: ID<EmbeddingKey, out EmbeddingIndexValue>,
        channel: Channel<IndexableEntity>,
        project: Project
    ) {
        (file as? VirtualFileWithId)?.id ?: return
        // Takes the stored values for this one file under a read lock and returns early when the
        // index has no data for it.
        val values = readAction { FileBasedIndexScanUtil.getIndexData(indexId, project, file)?.values }
            ?: return
        // The total is raised before any item is sent, so the processed count cannot get ahead of
        // it.
        progressReporter.addTotalItems(values.size)
        values.forEach { indexValue ->
            val indexableEntity = indexValue.toIndexableEntity(indexId, file)
            channel.send(indexableEntity)
        }
    }

    private fun CoroutineScope.launchFetchingEntities(
        indexId: ID<EmbeddingKey, out EmbeddingIndexValue>,
        channel: Channel<IndexableEntity>,
        project: Project
    ) {
        launch {
            val fileBasedIndex = FileBasedIndex.getInstance()
            val scope = GlobalSearchScope.projectScope(project)
            val keys = smartReadAction(project) {
                fileBasedIndex.getAllKeys(indexId, project)
            }
            // Values are gathered in separate read actions of 15,000 keys each, so the read lock
            // is not held across the whole key set.
            val chunkSize = 15_000
            val ignoreMatcher = IgnoreService.getInstance(project).matcher
            keys.asSequence().chunked(chunkSize).forEach { keysChunk ->
                val indexableEntities = smartReadAction(project) {
                    keysChunk.flatMap { key ->
                        buildList {
                            fileBasedIndex.processValues(indexId, key, null, { file, indexValue ->
                                if (file !is VirtualFileWithId) return@processValues false
                                val indexableEntity = indexValue.toIndexableEntity(indexId, file)
                                if (!ignoreMatcher.isIgnored(file)) {
                                    add(indexableEntity)
                                }
                                false
                            }, scope)
                        }
                    }
                }
                progressReporter.addTotalItems(indexableEntities.size)
                // Sending happens after the read action has finished, so a full channel suspends
                // this coroutine without holding a read lock.
                indexableEntities.forEach { channel.send(it) }
            }
            // Closing the channel ends the consumer's for-loop once it has drained the buffer.
            channel.close()
        }
    }

    private suspend fun collectAndSendEntities(
        project: Project,
        collectEntities: suspend (Map<IndexType, Channel<IndexableEntity>?>) -> Unit
    ) {
        // The function returns only after every consumer launched here has drained its channel.
        coroutineScope {
            val indexToChannel = EmbeddingsIndexingService.enabledIndexTypes.associateWith {
                // Capacity is eight batches, so with a batch size of 32 a producer suspends after
                // 256 unconsumed entities.
                Channel<IndexableEntity>(LocalPsiKnowledgeBase.getInstance(project).getStorage(it).batchSize * 8)
            }
            try {
                indexToChannel.forEach { (indexType, channel) ->
                    launch {
                        consumeFromChannel(project, indexType, channel)
                    }
                }
                collectEntities(indexToChannel)
            } catch (e: Throwable) {
                // Channels are closed on failure so the consumer loops end instead of waiting for
                // more input, and then the error is rethrown.
                indexToChannel.values.forEach { it.close() }
                throw e
            }
            // On the file-list path producers never close the channels, so this close is what lets
            // the consumers finish.
            indexToChannel.values.forEach { it.close() }
        }
    }

    private suspend fun consumeFromChannel(
        project: Project,
        indexType: IndexType,
        channel: ReceiveChannel<IndexableEntity>
    ) {
        val storage = LocalPsiKnowledgeBase.getInstance(project).getStorage(indexType)
        val entities = ArrayList<IndexableEntity>(storage.batchSize)
        var index = 0
        // The batch buffer is filled once and then overwritten in place for every following batch
        for (entity in channel) {
            // With a batch size of 3 and 7 entities, the first 3 fill the list and are flushed,
            // the next 3 overwrite positions 0 to 2 and are flushed, and the 7th overwrites
            // position 0, leaving index at 1.
            if (entities.size < storage.batchSize) {
                entities.add(entity)
            } else {
                entities[index] = entity
            }
            index += 1
            if (index == storage.batchSize) {
                // Reuse is only sound because addBatch finishes with the list before the loop
                // resumes and overwrites it.
                addBatch(storage, entities)
                index = 0
            }
        }
        if (entities.isNotEmpty()) {
            // Following the example above, subList(0, 1) passes only the 7th entity, while 2
            // entities in total give index 2, equal to the size, and pass the whole list.
            val indexableEntities = if (index == entities.size) entities else entities.subList(0, index)
            addBatch(storage, indexableEntities)
        }
    }

    /**
     * Nothing to release here, because disposal already removes the message bus connections and
     * the file listener registered with this parent.
     */
    override fun dispose() {}

    private suspend fun addBatch(storage: EmbeddingsStorage<IndexKey>, entities: List<IndexableEntity>) {
        try {
            storage.addAbsent(entities)
            progressReporter.addProcessedItems(entities.size)
        } catch (e: Exception) {
            progressReporter.notifyFailed()
        }
    }
}
