/*
 * Application service that shapes a completion context before use and filters a result afterwards.
 * formatCompletionContext keeps the post context, cropped, only when sendPostContext is on.
 * formatCompletionResult drops the whole result when the text after the cursor already starts with
 * the highest-weighted suggestion.
 */
package com.syderix.sberai.service.generation.completion.infra

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.ServiceManager
import com.syderix.sberai.completion.CompletionContext
import com.syderix.sberai.completion.lookup.CompletionResult
import com.syderix.sberai.service.settings.AppSettingsState
import com.syderix.sberai.util.CompletionContextExtractor

@Service
class CompletionContextFormattingService(
    private val settings: AppSettingsState = AppSettingsState.getInstance(),
) {
    companion object {
        @JvmStatic
        fun getInstance(): CompletionContextFormattingService = ServiceManager.getService(CompletionContextFormattingService::class.java)
    }

    fun formatCompletionResult(
        context: CompletionContext,
        completionResult: CompletionResult,
    ): CompletionResult {
        val maxCompletion = completionResult.completions.maxByOrNull { it.weight }

        // Examples: post context "bar()" with top suggestion "bar" gives an empty result, and so
        // does an empty suggestion list. The top suggestion is picked before empty ones are
        // filtered out, so an empty top suggestion also empties the result whenever a post context
        // exists.
        return if (maxCompletion == null || context.postContext?.startsWith(maxCompletion.completion) == true) {
            CompletionResult.empty()
        } else {
            val filteredCompletions = completionResult.completions.filter { it.completion.isNotEmpty() }
            completionResult.copy(completions = filteredCompletions)
        }
    }

    fun formatCompletionContext(completionContext: CompletionContext): CompletionContext {
        val postContext: String? =
            if (completionContext.postContext == null) {
                null
            } else if (settings.sendPostContext) {
                // The post context is cut to settings.maxRightTokens by
                // CompletionContextExtractor.cropWords.
                CompletionContextExtractor.cropWords(completionContext.postContext, settings.maxRightTokens)
            } else {
                null
            }

        return completionContext.copy(postContext = postContext)
    }
}
