/*
 * Caches completion results per editor context so they can be served without a new request. A
 * lookup first tries an exact match on the context hash. Failing that, it derives suggestions from
 * the last saved or hit result when the new context extends it. Saving and hitting both update
 * lastUsedCompletion. displayedSuggestion only affects ranking during that continuation. Nothing
 * is stored or returned while completion caching is off.
 */
package com.syderix.sberai.service.generation.completion.infra

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.syderix.sberai.completion.CompletionContext
import com.syderix.sberai.completion.lookup.CompletionResult
import com.syderix.sberai.completion.lookup.TellaVanCompletion
import com.syderix.sberai.service.settings.AppSettingsState
import com.syderix.sberai.util.extention.removeCommonSuffix

@Service
class CompletionCachingService {
    companion object {
        private const val CACHE_CAPACITY = 100


        @JvmStatic
        fun getInstance(): CompletionCachingService {
            return service<CompletionCachingService>()
        }
    }

    /**
     * Keyed by CompletionContext.hashCode(), holding at most 100 results.
     */
    private val state = CompletionCache(CACHE_CAPACITY)
    private var lastUsedCompletion: Pair<CompletionContext, CompletionResult>? = null
    private var displayedSuggestion: TellaVanCompletion? = null

    fun setDisplayedSuggestion(displayedSuggestion: TellaVanCompletion) {
        this.displayedSuggestion = displayedSuggestion
    }

    // Exact hit by context hash first, then continuation of the last used completion
    fun getCachedCompletionResponse(completionContext: CompletionContext): CompletionResult? {
        if (!AppSettingsState.getInstance().completionCaching) {
            return null
        }

        val completionResponse = state[completionContext.hashCode()]?.also {
            lastUsedCompletion =
                completionContext to it
        } ?: getByPrefix(completionContext)
        return completionResponse?.let { completionResult ->
            val modifiedCompletions = completionResult.completions
                .filter { it.completion.isNotEmpty() }
                .map { it.copy(shown = false) }
            completionResult.copy(
                completions = modifiedCompletions,
                cached = true
            )
        }.let {
            // After filtering, a result with no characters left becomes null, so callers see a
            // miss rather than an empty suggestion.
            if (it?.totalChars() == 0) {
                null
            } else it
        }
    }

    fun saveCompletionResponse(
        completionContext: CompletionContext,
        completionResponse: CompletionResult
    ) {
        // Storing a response also makes it the base for later prefix continuation in getByPrefix.
        if (!AppSettingsState.getInstance().completionCaching || completionResponse.totalChars() == 0) {
            return
        }
        state[completionContext.hashCode()] = completionResponse
        lastUsedCompletion = completionContext to completionResponse
    }

    val cacheSize: Int
        get() = state.size

    fun clearCache() {
        state.clear()
        lastUsedCompletion = null
    }

    private fun CompletionResult.totalChars(): Int =
        completions.sumOf { completion ->
            completion.completion.length
        }

    private fun getByPrefix(completionContext: CompletionContext): CompletionResult? {
        val lastCompletion = lastUsedCompletion ?: return null
        val matchingSuggestions = getMatchingSuggestions() ?: return null

        // Keeps suggestions the user is still typing into. With last context "fo", suggestion
        // "o(x)" and new context "foo": "foo(x)" starts with "foo", and "foo" starts with "fo", so
        // the suggestion is kept.
        val updatedList = matchingSuggestions
            .filter {
                ((lastCompletion.first.context + it.completion).startsWith(completionContext.context)
                        && completionContext.context.startsWith(lastCompletion.first.context))
            }.map {
                // Strips the newly typed text: "foo" minus "fo" is "o", and "o(x)" minus "o" is
                // "(x)". It then applies removeCommonSuffix against the post-context, using an
                // empty string when that is null.
                it.copy(
                    completion = it.completion.removePrefix(
                        completionContext.context.removePrefix(
                            lastCompletion.first.context
                        )
                    ).removeCommonSuffix(completionContext.postContext.orEmpty()),
                    weight = getWeight(it)
                )
            }


        // Highest weight comes first. Reversing an ascending sort also reverses the order of equal
        // weights.
        val updatedCompletions = updatedList.sortedBy { it.weight }.reversed()

        return if (updatedCompletions.isNotEmpty()) {
            lastCompletion.second.copy(
                completions = updatedCompletions
            )
        } else {
            null
        }

    }

    private fun getMatchingSuggestions(): List<TellaVanCompletion>? {
        val lastUsedCompletion = this.lastUsedCompletion ?: return null
        val completions = lastUsedCompletion.second.completions
        val maxWeightSuggestion = completions.maxByOrNull { it.weight }

        // Returns null when the list is empty, since maxByOrNull on an empty list is also null.
        return if (completions.isNotEmpty()) completions else maxWeightSuggestion?.let { listOf(it) }
    }

    private fun getWeight(completion: TellaVanCompletion): Double {
        val displayed = displayedSuggestion ?: return completion.weight

        // A suggestion ending with the displayed text gets 100. Others at or above 100 are capped
        // at 99.99, so the displayed one ranks first.
        return if (completion.completion.endsWith(displayed.completion)) {
            100.0
        } else if ((completion.weight >= 100.0)) {
            99.99
        } else {
            completion.weight
        }
    }
}
