/*
 * Fetches code completions for an editor context, serving them from a cache when the caching
 * feature is on and otherwise requesting them from the completion API. A request formats the
 * context, calls the request service, drops blank and duplicate predictions, wraps each as a
 * completion ranked by weight, and formats the result against that same formatted context.
 * getCompletions reports any exception from the request through the notifier and returns an empty
 * result instead of throwing. The cache-aware entry point prepends the caller's prefix before
 * storing, so cached and fresh results carry the same text.
 */
package com.syderix.sberai.service.generation.completion

import com.intellij.openapi.application.ex.ApplicationUtil
import com.intellij.openapi.components.service
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.progress.ProgressManager
import com.syderix.sberai.completion.CompletionContext
import com.syderix.sberai.completion.lookup.CompletionResult
import com.syderix.sberai.completion.lookup.TellaVanCompletion
import com.syderix.sberai.service.generation.completion.infra.CompletionCachingService
import com.syderix.sberai.service.generation.completion.infra.CompletionContextFormattingService
import com.syderix.sberai.service.logging.CompletionEventMetricService
import com.syderix.sberai.service.logging.model.PredictionInfo
import com.syderix.sberai.service.settings.AppSettingsService
import com.syderix.sberai.service.settings.model.Feature
import com.syderix.sberai.util.Language
import com.syderix.sberai.util.openapi.Notifier
import org.apache.commons.lang3.StringUtils
import java.net.SocketTimeoutException
import java.util.UUID
import java.util.concurrent.Callable

class CompletionService(
    private val notifier: Notifier = Notifier(),
    private val completionRequestService: CompletionRequestService = CompletionRequestService(),
    private val completionCachingService: CompletionCachingService = CompletionCachingService.getInstance(),
    private val contextFormattingService: CompletionContextFormattingService = CompletionContextFormattingService.getInstance(),
    private val completionLoggingService: CompletionLoggingService = CompletionLoggingService(),
    private val appSettingsService: AppSettingsService = AppSettingsService.getInstance(),
) {

    /***
     * Steps:
     * 1. Try to get completions from cache
     * 2. If caching is enabled and present in cache, return cached value
     * 3. If not present, then:
     * 3.1 make a request to API
     * 3.2 prepend the completion prefix to every completion
     * 3.3 save updated completions to cache
     * */
    fun getCompletionsWithCheckCanceled(uuid: UUID, context: CompletionContext, completionPrefix: String?): CompletionResult {
        // The cache is looked up even when caching is disabled; the feature flag only decides
        // whether a hit is used.
        val cachedCompletion = completionCachingService.getCachedCompletionResponse(context)
        if (appSettingsService.isFeatureEnabled(Feature.Type.COMPLETION_CACHING) && cachedCompletion != null) {
            // Cached entries already hold the prefixed text, so they are logged and returned
            // without adding the prefix again.
            val predictions = cachedCompletion.completions.map { c -> PredictionInfo(c.completion, c.weight) }.toSet()
            completionLoggingService.logCompletionCacheUsed(uuid, context, predictions)
            return cachedCompletion
        }
        val apiCompletion = getCompletions(uuid, context, runWithCheckCancelled = true, completionPrefix = completionPrefix)
        // A null prefix adds nothing; with prefix "ret" and completion "urn x", the stored text
        // becomes "return x".
        val apiCompletionWithPrefix = apiCompletion.completions.map { it.copy(completion = completionPrefix.orEmpty() + it.completion) }
        val completionResult = apiCompletion.copy(completions = apiCompletionWithPrefix)
        // Empty results from a failed or canceled request reach the cache as well, because
        // getCompletions returns them instead of throwing.
        completionCachingService.saveCompletionResponse(context, completionResult)
        return completionResult
    }

    fun getCompletions(
        uuid: UUID,
        context: CompletionContext,
        runWithCheckCancelled: Boolean = false,
        completionPrefix: String? = null,
        moreSuggestions: Boolean = false
    ): CompletionResult {
        // The formatted context is used for the request, but the timeout metric below still
        // receives the caller's original context.
        val formattedContext = contextFormattingService.formatCompletionContext(context)
        return try {
            getCompletionResult(uuid, formattedContext, runWithCheckCancelled, completionPrefix, moreSuggestions)
        } catch (pce: ProcessCanceledException) {
            CompletionResult.empty()
        } catch (e: SocketTimeoutException) {
            notifier.warning(e.toString())
            service<CompletionEventMetricService>().logTimeout(uuid, context)
            CompletionResult.empty()
        } catch (e: Exception) {
            notifier.warning(e.toString())
            CompletionResult.empty()
        }
    }

    private fun getCompletionResult(
        uuid: UUID,
        context: CompletionContext,
        runWithCheckCancelled: Boolean,
        completionPrefix: String?,
        moreSuggestions: Boolean = false
    ): CompletionResult {
        val completionResultCallable = Callable { getCompletionsInternal(uuid, context, completionPrefix, moreSuggestions) }
        val completionResult = if (runWithCheckCancelled) {
            // runWithCheckCanceled lets the wait end once the current progress indicator is
            // canceled; the resulting ProcessCanceledException becomes an empty result in
            // getCompletions.
            ApplicationUtil.runWithCheckCanceled(completionResultCallable, ProgressManager.getInstance().progressIndicator)
        } else {
            completionResultCallable.call()
        }
        // Result formatting receives the same formatted context that produced the request.
        return contextFormattingService.formatCompletionResult(context, completionResult!!)
    }

    private fun getCompletionsInternal(
        uuid: UUID,
        context: CompletionContext,
        completionPrefix: String?,
        moreSuggestions: Boolean = false
    ): CompletionResult {
        val (completionResponse, timeMs) = completionRequestService.getCompletionResponseAndMs(uuid, context, moreSuggestions)
        // Completions are ranked highest weight first, where the weight is the prediction
        // probability passed to toCompletion.
        val completions = completionResponse.predictions
            .filterNot { StringUtils.isBlank(it.str) }
            .distinct() //distinct before completionPrefix addition
            .map { toCompletion(it.str, completionPrefix, it.probability, it.realProbability, context.language, completionResponse.incompleteScope, completionResponse.usedFlags) }
            .sortedByDescending { it.weight }
        // A missing RAG sources value becomes an empty string.
        return CompletionResult(completions, timeMs, completionResponse.incompleteScope, toRagStatus(completionResponse.ragGh), completionResponse.ragSources ?: "")
    }

    private fun toRagStatus(ragGh: Boolean): String {
        // For example, ragGh true gives the status "[github]" and false gives "[]".
        return if (ragGh) "[github]" else "[]"
    }

    private fun toCompletion(completion: String, prefix: String?, weight: Double, realProbability: Double, language: Language, incompleteScope: Boolean, usedFlags:  List<String>) =
        TellaVanCompletion(completion, prefix, weight, realProbability, language, incompleteScope = incompleteScope, usedFlags = usedFlags)
}
