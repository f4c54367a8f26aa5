/*
 * Keeps a per-project, disk-backed embeddings index behind the EmbeddingsStorage interface and
 * loads it into memory lazily on first use. Indexing, search, stats, export and clear either load
 * the index or check the isIndexLoaded flag under one mutex. Each public operation stamps
 * accessTime. Two background loops on the given scope use that stamp: one saves a loaded index
 * every 10 seconds, and the other saves and offloads it once it has gone unused for longer than 10
 * seconds.
 */
package com.syderix.sberai.context.embeddings.index.simple

import com.intellij.openapi.application.PathManager
import com.intellij.openapi.components.service
import com.intellij.openapi.progress.Cancellation
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.getProjectCacheFileName
import com.intellij.util.TimeoutUtil
import com.syderix.sberai.context.embeddings.EmbeddingsStorage
import com.syderix.sberai.context.embeddings.FloatEmbedding
import com.syderix.sberai.context.embeddings.RemoteEmbeddingsService
import com.syderix.sberai.context.embeddings.index.EmbeddingsIndexingService
import com.syderix.sberai.context.embeddings.index.IndexKey
import com.syderix.sberai.context.embeddings.index.IndexType
import com.syderix.sberai.context.embeddings.index.ScoredText
import com.syderix.sberai.context.embeddings.index.SearchableId
import com.syderix.sberai.context.index.entities.IndexableEntity
import java.nio.file.Paths
import java.util.concurrent.atomic.AtomicLong
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class SimpleEmbeddingsStorage(
  private val project: Project,
  cs: CoroutineScope,
  indexType: IndexType,
) : EmbeddingsStorage<IndexKey> {
  private val embeddingsService: RemoteEmbeddingsService = service<RemoteEmbeddingsService>()
  /**
   * The index lives under the IDE system path, then "tellavan", the project's cache file name,
   * "index" and the index type, so each project and index type gets its own directory.
   */
  private val index: SimpleEmbeddingSearchIndex = SimpleEmbeddingSearchIndex(
    type = indexType,
    location = Paths.get(PathManager.getSystemPath())
      .resolve("tellavan")
      .resolve(project.getProjectCacheFileName())
      .resolve("index")
      .resolve(indexType.toString()),
    elementSerializer = null,
    embeddingsService = embeddingsService,
  )
  /**
   * Holds the System.nanoTime() of the most recent operation and starts at Long.MAX_VALUE. The
   * offload loop reads it to measure idle time.
   */
  internal val accessTime = AtomicLong(Long.MAX_VALUE)

  /**
   * This flag is read and written only while indexLoadingMutex is held, so load, flush and offload
   * never race on it.
   */
  private var isIndexLoaded = false
  private val indexLoadingMutex = Mutex()

  init {
    // Offloads the index from memory once it has not been accessed for a while
    cs.launch {
      while (true) {
        delay(OFFLOAD_TIMEOUT)
        // Suppose the last access was 12 s ago: that exceeds 10000 ms, so the index is offloaded.
        // The loop wakes only every 10 s, so an idle index is dropped between about 10 and 20 s
        // after its last use.
        if (TimeoutUtil.getDurationMillis(accessTime.get()) > OFFLOAD_TIMEOUT.inWholeMilliseconds) {
          offloadIndex()
        }
      }
    }
    // Periodically persists the loaded index
    cs.launch {
      while (true) {
        delay(AUTO_SAVE_TIMEOUT)
        flushIndex()
      }
    }
  }

  override suspend fun search(query: String, limit: Int, threshold: Double): List<ScoredText> {
    project.service<EmbeddingsIndexingService>().triggerIndexing()
    // The query is embedded as a one-element batch, and only the first returned vector is used.
    val searchEmbedding = FloatEmbedding(embeddingsService.embed(listOf(query)).first())
    return searchNeighbors(searchEmbedding, limit, threshold).map { (id, score) ->
      ScoredText(SearchableId(id.name), score)
    }
  }

  override suspend fun addAbsent(entities: List<@JvmWildcard IndexableEntity>) {
    if (entities.isEmpty()) return

    // An entity's representation is cut to its first 2048 characters before it is added. An empty
    // list returns early, so the index is not loaded for nothing.
    addEntries(entities.map { entry -> IndexKey(entry.name) to entry.representation.take(2048) })
  }

  private suspend fun addEntries(entries: List<Pair<IndexKey, String>>) {
    accessTime.set(System.nanoTime())
    indexLoadingMutex.withLock {
      // Cancellation is checked both before and after the possibly slow load, so a cancelled
      // caller adds no entries.
      Cancellation.checkCancelled()
      load()
      Cancellation.checkCancelled()
      index.addEntries(entries)
    }
  }

  override suspend fun startIndexingSession() {
    accessTime.set(System.nanoTime())
    index.onIndexingStart()
  }

  override suspend fun finishIndexingSession() {
    accessTime.set(System.nanoTime())
    index.onIndexingFinish()
    indexLoadingMutex.withLock {
      // The index is flushed only if it is loaded, because an offloaded index has nothing in
      // memory to write.
      if (isIndexLoaded) {
        index.flush()
      }
    }
  }

  override suspend fun getStats(): EmbeddingsStorage.Stats {
    accessTime.set(System.nanoTime())
    loadIndex()
    return EmbeddingsStorage.Stats(
      size = index.getSize().toLong(),
      estimateMemoryUsage = index.estimateMemoryUsage()
    )
  }

  override suspend fun export(): List<Pair<String, FloatArray>> {
    accessTime.set(System.nanoTime())
    return indexLoadingMutex.withLock { load(); index.export() }
  }

  override suspend fun import(embeddings: List<Pair<String, FloatArray>>) {
    accessTime.set(System.nanoTime())
    indexLoadingMutex.withLock { index.import(embeddings) }
  }

  override suspend fun clear() {
    accessTime.set(System.nanoTime())
    loadIndex()
    indexLoadingMutex.withLock {
      index.clear()
      index.flush()
    }
  }

  override suspend fun close() {
    offloadIndex()
  }

  private suspend fun searchNeighbors(searchVector: FloatEmbedding, n: Int, threshold: Double): List<ScoredKey<IndexKey>> {
    accessTime.set(System.nanoTime())
    loadIndex()
    return index.findClosest(searchVector, n, threshold)
  }

  private suspend fun loadIndex() {
    indexLoadingMutex.withLock { load() }
  }

  /**
   * Callers must hold indexLoadingMutex. Repeated calls are cheap because they do nothing once the
   * flag is set.
   */
  private suspend fun load() {
    if (!isIndexLoaded) {
      index.load()
      isIndexLoaded = true
    }
  }

  private suspend fun offloadIndex() {
    indexLoadingMutex.withLock {
      if (isIndexLoaded) {
        index.flush()
        index.offload()
      }
      // The flag is reset whether or not the index was loaded, so the next access reloads it from
      // disk.
      isIndexLoaded = false
    }
  }

  private suspend fun flushIndex() {
    indexLoadingMutex.withLock {
      if (isIndexLoaded) {
        index.flush()
      }
    }
  }

  companion object {
    private val OFFLOAD_TIMEOUT = 10.seconds
    private val AUTO_SAVE_TIMEOUT = 10.seconds
  }
}
