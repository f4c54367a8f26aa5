/*
 * Adjusts completion requests and responses according to user settings and the text after the
 * caret. Results whose heaviest suggestion already matches the start of the post-context are
 * reduced to an empty result.
 */
package com.syderix.sberai.service.generation.completion.infra

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.syderix.sberai.completion.CompletionContext
import com.syderix.sberai.completion.lookup.CompletionResult
import com.syderix.sberai.service.settings.AppSettingsState

@Service
class CompletionContextFormattingService(
    private val settings: AppSettingsState = AppSettingsState.getInstance()
) {
    companion object {
        @JvmStatic
        fun getInstance(): CompletionContextFormattingService {
            return service<CompletionContextFormattingService>()
        }
    }

    fun formatCompletionResult(context: CompletionContext, completionResult: CompletionResult): CompletionResult {
        val maxCompletion = completionResult.completions.maxByOrNull { it.weight }
        // Returns empty when there are no completions or the top suggestion is already present.
        // For example, post-context "x)" with top completion "x" gives empty.
        return if (maxCompletion == null || context.postContext?.startsWith(maxCompletion.completion) == true) {
            CompletionResult.empty()
        } else {
            val newCompletions = completionResult.completions.filter { it.completion.isNotEmpty() }
            return completionResult.copy(completions = newCompletions)
        }
    }

    fun formatCompletionContext(completionContext: CompletionContext): CompletionContext {
        // The post-context is dropped (set to null) unless sendPostContext is enabled.
        val ps = completionContext.postContext?.takeIf { settings.sendPostContext }
        return completionContext.copy(postContext = ps)
    }


}
