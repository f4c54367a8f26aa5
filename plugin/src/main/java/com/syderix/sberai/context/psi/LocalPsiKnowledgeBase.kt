/*
 * Project-level service that turns a text query into matching PSI elements. Each enabled index
 * type gets a lazily created embeddings storage, which returns scored names, and each name is
 * resolved through the IDE's go-to models for classes, symbols or files. Elements from ignored
 * files are dropped, and when a stored id carries a file, only elements in that file are kept.
 * Results from all index types are ranked by similarity and cut to the limit. A registry listener
 * rebuilds every storage when a registry value changes, carrying exported data into the new
 * instances, then asks the indexing service to prepare for search again.
 */
package com.syderix.sberai.context.psi

import com.intellij.ide.util.gotoByName.ContributorsBasedGotoByModel
import com.intellij.ide.util.gotoByName.GotoClassModel2
import com.intellij.ide.util.gotoByName.GotoFileModel
import com.intellij.ide.util.gotoByName.GotoSymbolModel2
import com.intellij.navigation.PsiElementNavigationItem
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.readAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.progress.ProgressIndicatorProvider
import com.intellij.openapi.progress.blockingContextToIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.util.registry.RegistryValue
import com.intellij.openapi.util.registry.RegistryValueListener
import com.intellij.psi.PsiElement
import com.intellij.util.indexing.FindSymbolParameters
import com.syderix.sberai.agent.services.IgnoreService
import com.syderix.sberai.context.embeddings.EmbeddingsStorage
import com.syderix.sberai.context.embeddings.index.EmbeddingsIndexingService
import com.syderix.sberai.context.embeddings.index.IndexKey
import com.syderix.sberai.context.embeddings.index.IndexType
import com.syderix.sberai.context.embeddings.index.ScoredText
import com.syderix.sberai.context.embeddings.index.simple.SimpleEmbeddingsStorage
import kotlinx.collections.immutable.toImmutableMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.max
import kotlin.math.min

@Service(Service.Level.PROJECT)
class LocalPsiKnowledgeBase(
    private val project: Project,
    private val cs: CoroutineScope,
) : PsiKnowledgeBase, Disposable {
    /**
     * A getter, so each search reads the currently enabled index types rather than a list fixed at
     * construction.
     */
    private val indexTypes: List<IndexType> get() = EmbeddingsIndexingService.enabledIndexTypes

    /**
     * Concurrent map, so computeIfAbsent creates at most one storage per index type even when
     * coroutines race.
     */
    private val storages: MutableMap<IndexType, EmbeddingsStorage<IndexKey>> = ConcurrentHashMap()

    override fun getStorage(indexType: IndexType): EmbeddingsStorage<IndexKey> {
        return storages.computeIfAbsent(indexType) { SimpleEmbeddingsStorage(project, cs, indexType) }
    }

    /**
     * The listener is registered against cs, so it stays tied to that scope.
     */
    init {
        Registry
            .get("tellavan.embeddings.storage.simple")
            .addListener(
                object : RegistryValueListener {
                    override fun afterValueChanged(value: RegistryValue) {
                        // Recreate the storages and move the existing data into them
                        cs.launch {
                            // Snapshot before clearing keeps the old storages reachable for
                            // export, while the emptied map makes getStorage below build fresh
                            // instances.
                            val old = storages.toImmutableMap()
                            storages.clear()
                            for ((indexType, value) in old) {
                                val storage = getStorage(indexType)
                                // Empties the fresh storage so it ends up holding only the
                                // exported data.
                                storage.clear()
                                storage.`import`(value.export())
                                // The old storage is closed only after its data has been exported.
                                value.close()
                            }
                            EmbeddingsIndexingService.getInstance(project).prepareForSearch()
                        }
                    }
                },
                cs,
            )
    }

    override suspend fun search(
        query: String,
        itemsLimit: Int,
        similarityThreshold: Double,
    ): List<PsiElementWithWeight> {
        // Blank queries return early without touching any storage.
        if (query.isBlank()) return emptyList()

        val results = mutableListOf<PsiElementWithWeight>()
        // Each type yields up to itemsLimit neighbours, and each of those resolves to up to
        // itemsLimit elements. With 3 types and a limit of 5, up to 75 entries are gathered before
        // the final cut back to 5.
        for (indexType in indexTypes) {
            val neighbours = searchNeighbours(query, indexType, itemsLimit, similarityThreshold)
            for (scoredText in neighbours) {
                results.addAll(findMatchingPsiElements(scoredText, indexType, itemsLimit))
            }
        }

        // The sort is stable, so equal weights keep index-type order.
        return results.sortedByDescending { it.weight }.take(itemsLimit)
    }

    private suspend fun searchNeighbours(
        query: String,
        indexType: IndexType,
        itemsLimit: Int,
        similarityThreshold: Double,
    ): List<ScoredText> {
        return getStorage(indexType).search(query, itemsLimit, similarityThreshold)
    }

    private suspend fun findMatchingPsiElements(
        scoredText: ScoredText,
        indexType: IndexType,
        itemsLimit: Int,
    ): List<PsiElementWithWeight> {
        // Body index types resolve through the same models as their name types, because the stored
        // id is a name.
        val findByFQN =
            when (indexType) {
                IndexType.CLASSES -> findMatchingPsiElements(GotoClassModel2(project), scoredText, itemsLimit)
                IndexType.SYMBOLS -> findMatchingPsiElements(GotoSymbolModel2(project, this), scoredText, itemsLimit)
                IndexType.FILES -> findMatchingPsiElements(GotoFileModel(project), scoredText, itemsLimit)
                IndexType.CLASS_BODIES -> findMatchingPsiElements(GotoClassModel2(project), scoredText, itemsLimit)
                IndexType.SYMBOL_BODIES -> findMatchingPsiElements(GotoSymbolModel2(project, this), scoredText, itemsLimit)
            }
        // A null file in the id means no file restriction applies.
        val filter = scoredText.id.file ?: return findByFQN

        // Touching containingFile needs a read action.
        return readAction {
            findByFQN.filter {
                it
                    .element
                    .containingFile
                    .virtualFile == filter
            }
        }
    }

    private suspend fun findMatchingPsiElements(
        gotoModel: ContributorsBasedGotoByModel,
        query: ScoredText,
        limit: Int,
    ): List<PsiElementWithWeight> {
        val found =
            readAction {
                // For example, "com.a.Foo" with "." as a separator gives "Foo", which is the name
                // the go-to index is keyed by.
                val shortName =
                    extractShortName(
                        query.id.name,
                        gotoModel,
                    )
                val result =
                    blockingContextToIndicator {
                        gotoModel.getElementsByName(
                            shortName,
                            FindSymbolParameters.wrap(
                                shortName,
                                project,
                                false,
                            ),
                            ProgressIndicatorProvider.getGlobalProgressIndicator(),
                        ).mapNotNull {
                            // Navigation items are unwrapped to their target PSI element; anything
                            // that is neither becomes null and is dropped.
                            if (it is PsiElementNavigationItem) {
                                it.targetElement
                            } else {
                                (it as? PsiElement)
                            }
                        }.filterNot { element ->
                            element.containingFile?.virtualFile?.let { vf ->
                                IgnoreService.getInstance(project).matcher.isIgnored(vf)
                            } == true
                        }
                            .toList()
                    }
                // When a prefix was stripped, only elements whose full name contains the original
                // qualified name are kept, so a "Foo" in another package is dropped.
                if (shortName != query.id.name) {
                    result.filter {
                        gotoModel
                            .getFullName(it)
                            ?.contains(query.id.name) == true
                    }
                } else {
                    result
                }
            }

        // Keeps the first limit elements, each weighted with the neighbour's similarity score.
        if (found.isNotEmpty()) {
            return found
                .subList(0, min(limit, found.size))
                .map { PsiElementWithWeight(it, query.id.name, query.similarity) }
        }
        return emptyList()
    }

    private fun extractShortName(
        q: String,
        gotoModel: ContributorsBasedGotoByModel,
    ): String {
        var last = -1

        for (separator in gotoModel.separators) {
            last = max(last, q.lastIndexOf(separator))
        }

        // With no separator, last stays -1. With a trailing separator, as in "a.b.", last equals
        // length - 1. In both cases the whole string is returned.
        if (last >= 0 && last != q.length - 1) {
            return q.substring(last + 1)
        }

        return q
    }

    override fun dispose() {
    }

    /**
     * Clears and closes every storage, then empties the map, so later getStorage calls create new
     * instances.
     */
    override suspend fun clear() {
        storages.values.forEach {
            it.clear()
            it.close()
        }
        storages.clear()
    }

    companion object {
        fun getInstance(project: Project): PsiKnowledgeBase = project.getService(LocalPsiKnowledgeBase::class.java)
    }
}
