package com.syderix.sberai.ctxmngr.cache

import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolder
import com.intellij.util.concurrency.AppExecutorUtil
import com.syderix.sberai.client.completion.model.FileItem
import org.jetbrains.annotations.TestOnly
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future

/**
 * Service which cache snippets for a while
 */
@Service
class AsyncSnippetCache(
    ttl: Duration = Duration.ofMinutes(3),
    private val clock: Clock = Clock.systemUTC(),
    private val executor: ExecutorService = AppExecutorUtil.getAppExecutorService(),
) : SnippetProvider {
    // refresh is started once 90% of the ttl has passed
    private val refreshDuration = ttl.minus(ttl.dividedBy(10))

    /**
     * Retrieves referenced snippets for a given document and offset.
     *
     * @param project The current project.
     * @param document The document for which to retrieve snippets.
     * @param offset The offset within the document from which to start retrieving snippets.
     * @param delegate The provider used to refresh the cached snippets in the background.
     * @return A list of FileItem representing the referenced snippets.
     */
    override fun getReferencedSnippets(
        project: Project,
        document: Document,
        offset: Int,
        delegate: SnippetProvider?
    ): List<FileItem> {
        var snippet = KEY.get(document)
        val list: List<FileItem>? = if (snippet?.future?.isDone == true) {
            try {
                // The future is done, so a zero timeout never blocks; its result becomes the
                // cached list, stamped now, and the future is dropped.
                val new = snippet.future?.get(0, java.util.concurrent.TimeUnit.MILLISECONDS) ?: emptyList()
                snippet = snippet.copy(future = null, cached = new, cachedAt = now())
                KEY.set(document, snippet)
                new
            } catch (e: Exception) {
                logger.warn("Failed to get snippets from future", e)
                // A failed future yields an empty result for this call, and the stored entry is
                // left as is for the refresh check.
                null
            }
        } else {
            snippet?.cached
        }

        if (needRefresh(snippet) && delegate != null) {
            // A null delegate stops the provider from chaining further. The result is seen only by
            // a later call; this one returns the older list.
            val future = CompletableFuture.supplyAsync({ delegate.getReferencedSnippets(project, document, offset, null)}, executor)
            snippet = withFuture(snippet, future)
            KEY.set(document, snippet)
        }

        return list ?: emptyList()
    }

    // visible for testing
    @TestOnly
    internal fun getInfo(holder: UserDataHolder) = KEY.get(holder)

    fun clear(document: Document) {
        // A pending future is not cancelled; its result is simply dropped.
        KEY.set(document, null)
    }

    private fun needRefresh(snippet: SnippetInfo?): Boolean {
        when {
            snippet == null -> return true
            snippet.future?.isDone == false -> return false
            // Instant.MIN on a new entry is always stale. With the default 3-minute ttl, refresh
            // starts 2 min 42 s after caching.
            snippet.cachedAt + refreshDuration < now() -> return true
            else -> return false
        }
    }

    /**
     * Domain object to keep snippet cache relevant state
     */
    data class SnippetInfo(
        val future: Future<List<FileItem>>? = null,
        val cached: List<FileItem> = emptyList(),
        val cachedAt: Instant = Instant.MIN,
    )

    private fun now() = clock.instant()

    private fun withFuture(snippet: SnippetInfo?, future: Future<List<FileItem>>) =
        snippet?.copy(future = future) ?: SnippetInfo(future)

    companion object {
        private val KEY = Key.create<SnippetInfo>("AsyncSnippetCache")

        private val logger = Logger.getInstance(AsyncSnippetCache::class.java)
    }
}
