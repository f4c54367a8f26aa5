/*
 * Runs semantic code search for a project through ContextManagerService and caches trimmed results
 * per project and query. A cache miss runs the search, drops nulls, logs the raw list with its
 * duration, trims it by probability band, and then stores it, evicting the oldest entry once the
 * cache passes CACHE_CAPACITY.
 */
package com.syderix.sberai.service.search

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.syderix.sberai.service.context.ContextManagerService
import com.syderix.sberai.service.search.logging.SemanticLoggingService
import com.syderix.sberai.service.search.model.SearchModel
import java.time.Duration
import java.time.Instant

@Service
class SemanticSearchService(
    private val semanticLoggingService: SemanticLoggingService = SemanticLoggingService.getInstance(),
) {
    enum class Probability(val value: Double) {
        LOW(0.0), MEDIUM(0.4), HIGH(0.7);

        companion object {
            /**
             * A score of 0.39 gives LOW, 0.4 and 0.69 give MEDIUM, and 0.7 or more gives HIGH;
             * negative scores also give LOW.
             */
            fun fromDouble(value: Double): Probability {
                return when {
                    value < MEDIUM.value -> LOW
                    value < HIGH.value -> MEDIUM
                    else -> HIGH
                }
            }
        }
    }

    /**
     * Keyed by project location hash and query, so each project caches separately; every access
     * synchronizes on this map.
     */
    private val cachedState = mutableMapOf<Pair<String, String>, List<SearchModel>>()

    fun search(project: Project, query: String): List<SearchModel> {
        val cacheKey = project.locationHash to query
        // A cache hit skips logging and returns the results already trimmed per probability.
        synchronized(cachedState) { cachedState[cacheKey] }?.let { return it }
        // A project with no base path returns an empty list without caching it, so later calls try
        // again.
        project.basePath ?: run {
            logger.warn("Can't run semantic search: project base path is null")
            return emptyList()
        }
        return try {
            Instant.now().let { timeStart ->
                ContextManagerService.getInstance().search(query, project).filterNotNull().also {
                    semanticLoggingService.logSemanticEvent(
                        query, it, Duration.between(timeStart, Instant.now()).toMillis()
                    )
                }
            }
        } catch (e: Exception) {
            // A failure returns an empty list straight from search and skips the cache, while a
            // successful empty result is cached.
            logger.warn("Can't run semantic code search for project: ${e.stackTraceToString()}")
            return emptyList()
        }.let { searchResultReadyToMapping ->
            // Keep fewer results from the less probable groups
            @Suppress("DEPRECATION")
            searchResultReadyToMapping.groupBy { Probability.fromDouble(it.probability) }.map { (probability, models) ->
                when (probability) {
                    // For 5 LOW, 5 MEDIUM and 2 HIGH results this keeps 1, 3 and 2, six in all,
                    // with groups in the order their band first appears.
                    Probability.LOW -> models.take(1)
                    Probability.MEDIUM -> models.take(3)
                    Probability.HIGH -> models
                }
            }.flatten()
        }.also {
            synchronized(cachedState) {
                cachedState[cacheKey] = it
                // mutableMapOf keeps insertion order, so the first key is the earliest stored
                // entry.
                if (cachedState.size > CACHE_CAPACITY) cachedState.remove(cachedState.keys.first())
            }
        }
    }

    companion object {
        val logger = Logger.getInstance(SemanticSearchService::class.java)
        fun getInstance(): SemanticSearchService = ApplicationManager.getApplication().getService(SemanticSearchService::class.java)
        private const val CACHE_CAPACITY = 100
    }
}
