package com.syderix.sberai.context.embeddings.index

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.syderix.sberai.context.IndexingListener
import com.syderix.sberai.context.psi.LocalPsiKnowledgeBase
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Fills the project's embedding storages: a full pass on request, one at a time, in an indexing
 * session so entries no longer found are dropped; later file changes through the indexer's listener.
 */
@Service(Service.Level.PROJECT)
class EmbeddingsIndexingService(private val project: Project, private val cs: CoroutineScope) : Disposable {
    private val indexer = EmbeddingIndexer(project, cs)
    private val indexing = Mutex()
    private val started = AtomicBoolean(false)

    init {
        Disposer.register(this, indexer)
    }

    fun prepareForSearch(): Job {
        started.set(true)
        return cs.launch {
            indexing.withLock {
                val storages = enabledIndexTypes.map { LocalPsiKnowledgeBase.getInstance(project).getStorage(it) }
                storages.forEach { it.startIndexingSession() }
                indexer.index(project)
                // Reached only when the pass completes, so a failed pass drops nothing.
                storages.forEach { it.finishIndexingSession() }
            }
        }
    }

    /**
     * Starts the first full pass if none was requested yet; a search then goes on with what is indexed.
     */
    fun triggerIndexing() {
        if (!started.get()) prepareForSearch()
    }

    fun addListener(disposable: Disposable, listener: IndexingListener) = indexer.addListener(disposable, listener)

    override fun dispose() {}

    companion object {
        val enabledIndexTypes: List<IndexType> get() = IndexType.entries

        fun getInstance(project: Project): EmbeddingsIndexingService = project.service()
    }
}
