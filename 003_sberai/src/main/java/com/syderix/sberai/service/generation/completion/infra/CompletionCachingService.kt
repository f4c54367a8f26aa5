/*
 * Application-wide service that caches completion results under the hash code of their context. It
 * can also reuse the last result when the user types further into one of its suggestions. A lookup
 * first tries an exact hash match, then falls back to trimming the suggestions of the last saved
 * or exactly matched result. Saving and lookup both do nothing unless the completionCaching
 * setting is on. The suggestion recorded through setDisplayedSuggestion only affects ordering in
 * that fallback.
 */
package com.syderix.sberai.service.generation.completion.infra

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.syderix.sberai.completion.CompletionContext
import com.syderix.sberai.completion.lookup.CompletionResult
import com.syderix.sberai.completion.lookup.TellaVanCompletion
import com.syderix.sberai.service.settings.AppSettingsState
import com.syderix.sberai.util.extention.removeCommonSuffix

/**
 * Implements the caching logic for completion results.
 */
@Service
class CompletionCachingService {
    companion object {
        private const val CACHE_CAPACITY = 100

        @JvmStatic
        fun getInstance(): CompletionCachingService = ApplicationManager.getApplication().service()
    }

    private val state = CompletionCache(CACHE_CAPACITY)
    /**
     * Updated on every save and on every exact cache hit, and reset by clearCache. A prefix lookup
     * does not update it, so repeated prefix lookups keep trimming against the same base result.
     */
    private var lastUsedCompletion: Pair<CompletionContext, CompletionResult>? = null
    private var displayedSuggestion: TellaVanCompletion? = null

    fun getCachedCompletionResponse(completionContext: CompletionContext): CompletionResult? {
        if (!AppSettingsState.getInstance().completionCaching) {
            return null
        }

        val response: CompletionResult? =
            state.get(completionContext.hashCode())?.also {
                lastUsedCompletion = completionContext to it
            } ?: getByPrefix(completionContext)

        // The caller gets a copy with empty suggestions removed and isShown and isAccepted reset.
        // If no characters remain, the result is null.
        return response?.copy(completions = response.completions
            .filter { it.completion.isNotEmpty() }
            .map { it.copy(isShown = false, isAccepted = false) })
            ?.takeIf { it.totalChars() > 0 }
    }

    fun saveCompletionResponse(
        completionContext: CompletionContext,
        completionResponse: CompletionResult,
    ) {
        val settings = AppSettingsState.getInstance()
        // Results whose suggestions total zero characters are never stored and never become the
        // base for prefix lookups.
        if (settings.completionCaching && completionResponse.totalChars() != 0) {
            state.set(completionContext.hashCode(), completionResponse)
            lastUsedCompletion = completionContext to completionResponse
        }
    }

    fun getCacheSize(): Int = state.size

    fun setDisplayedSuggestion(displayedSuggestion: TellaVanCompletion) {
        this.displayedSuggestion = displayedSuggestion
    }

    fun clearCache() {
        state.clear()
        lastUsedCompletion = null
    }

    private fun CompletionResult.totalChars(): Int = this.completions.sumOf { it.completion.length }

    private fun getByPrefix(completionContext: CompletionContext): CompletionResult? {
        val lastCompletion = lastUsedCompletion ?: return null
        return getMatchingSuggestions()
            ?.filter {
                // Three checks must all hold. The new context must extend the old one, the old
                // context plus the suggestion must cover the new context, and the suggestion must
                // begin with selectedLookup. For example, with old context "fo", suggestion "obar"
                // and new context "foo", all three checks pass.
                lastCompletion.first.context.plus(it.completion).startsWith(completionContext.context) &&
                    completionContext.context.startsWith(lastCompletion.first.context) &&
                    it.completion.startsWith(completionContext.selectedLookup ?: "")
            }?.takeIf { it.isNotEmpty() }
            ?.map {
                // Strips the newly typed part from the suggestion. In the example above, "foo"
                // minus "fo" is "o", so "obar" becomes "bar" before it goes through
                // removeCommonSuffix with the post context, or "" when there is none.
                val postSuggestion = it.completion.removePrefix(completionContext.context.removePrefix(lastCompletion.first.context))
                it.copy(
                    completion = postSuggestion.removeCommonSuffix(
                        completionContext.postContext ?: ""
                    ),
                    weight = getWeight(it)
                )
            }?.sortedBy { it.weight }
            ?.reversed()
            ?.let { lastCompletion.second.copy(completions = it) }
    }

    /**
     * A non-empty list is returned whole. An empty list also makes maxByOrNull return null, so
     * this returns null in that case.
     */
    private fun getMatchingSuggestions(): List<TellaVanCompletion>? {
        val lastCompletion = lastUsedCompletion ?: return null

        val allCompletions = lastCompletion.second.completions
        val maxWeightSuggestion = allCompletions.maxByOrNull { it.weight }
        val matchedBySuffixSuggestions = allCompletions.takeIf { it.isNotEmpty() }
        return matchedBySuffixSuggestions ?: maxWeightSuggestion?.let { listOf(it) }
    }

    /**
     * A suggestion ending with the displayed text gets 100. Any other suggestion weighted 100 or
     * more is capped at 99.99, so the descending sort puts matches first. For example, a weight of
     * 120 becomes 99.99.
     */
    private fun getWeight(completion: TellaVanCompletion): Double {
        val suggestion = displayedSuggestion ?: return completion.weight

        return if (completion.completion.endsWith(suggestion.completion)) {
            100.0
        } else if (completion.weight >= 100.0) {
            99.99
        } else {
            completion.weight
        }
    }
}
