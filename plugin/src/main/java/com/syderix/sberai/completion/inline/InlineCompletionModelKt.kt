/*
 * Builds an InlineCompletionModel from a completion context and result, copying the request fields
 * and merging the RAG source ids sent with the request with those the response names.
 */
@file:JvmName("InlineCompletionModelKt")

package com.syderix.sberai.completion.inline

import com.syderix.sberai.completion.CompletionContext
import com.syderix.sberai.completion.lookup.CompletionResult
import java.time.Instant
import java.util.UUID

fun newInlineCompletionModel(
    context: CompletionContext, completionResult: CompletionResult,
    uuid: UUID, begin: Instant, moreSuggestions: Boolean, offset: Int
): InlineCompletionModel {
    val ragSourcesUsedForRequest = context.snippets.map { it.ragSource.id }.toSet()
    // The response gives sources as one comma-separated string, so " a, ,b" becomes {a, b}.
    val ragSourcesFromResponse = completionResult.ragSources
        .split(',')
        .map { it.trim() }
        .filter { it.isNotEmpty() }
        .toSet()
    // The set union drops duplicates; joinToString separates ids with ", " and gives an empty
    // string when both sets are empty.
    val ragSources = (ragSourcesUsedForRequest + ragSourcesFromResponse).joinToString()

    return InlineCompletionModel(
        uuid = uuid,
        begin = begin,
        language = context.language,
        context = context.context,
        postContext = context.postContext,
        suggestions = completionResult.completions,
        filename = context.filename,
        dsImportPresent = context.dsImportPresent,
        moreSuggestions = moreSuggestions,
        cached = completionResult.cached,
        async = false,
        offset = offset,
        ragStatus = completionResult.ragStatus,
        ragSources = ragSources
    )
}
