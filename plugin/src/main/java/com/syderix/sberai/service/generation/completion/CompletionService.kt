/*
 * Fetches code completion suggestions from the TellaVan completion client and keeps them in a
 * per-context cache. getCompletionsWithCache checks CompletionCachingService first, falls back to
 * getCompletions, merges results for more-suggestions requests and stores each result that did not
 * fail. getCompletions formats the context and runs the request either directly or under the
 * current progress indicator. It turns cancellation, timeouts and client errors into
 * CompletionResult.FAILED while reporting warnings and metrics. Requests are built from settings,
 * configuration and the context, and predictions come back deduplicated and sorted by weight.
 */
package com.syderix.sberai.service.generation.completion

import com.intellij.openapi.application.ex.ApplicationUtil
import com.intellij.openapi.components.service
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.progress.ProgressManager
import com.syderix.sberai.api.TellaVanClientService
import com.syderix.sberai.client.TellaVanClientResponseException
import com.syderix.sberai.client.TellaVanClientTimeoutException
import com.syderix.sberai.client.completion.CompletionRequestService
import com.syderix.sberai.client.completion.model.CompletionRequest
import com.syderix.sberai.client.logging.Notifier
import com.syderix.sberai.completion.CompletionContext
import com.syderix.sberai.completion.lookup.CompletionResult
import com.syderix.sberai.completion.lookup.TellaVanCompletion
import com.syderix.sberai.service.generation.completion.infra.CompletionCachingService
import com.syderix.sberai.service.generation.completion.infra.CompletionContextFormattingService
import com.syderix.sberai.service.logging.CompletionEventMetricService
import com.syderix.sberai.service.notification.EventNotifier
import com.syderix.sberai.service.settings.AppSettingsService
import com.syderix.sberai.service.settings.AppSettingsState
import com.syderix.sberai.service.settings.model.Feature
import com.syderix.sberai.util.UserUtils
import org.apache.commons.lang3.StringUtils
import java.util.UUID
import java.util.concurrent.Callable

/**
 * The client supplier is invoked on every request, so the completion client is looked up from
 * TellaVanClientService at send time; both defaults can be replaced through the constructor.
 */
internal class CompletionService(
    private val notifier: Notifier = EventNotifier(),
    private val completionRequestService: () -> CompletionRequestService = { TellaVanClientService.client.completion() }
) {

    fun getCompletionsWithCache(
        uuid: UUID,
        context: CompletionContext,
        ignoreCache: Boolean = false,
        moreSuggestions: Boolean = false
    ): CompletionResult {
        val completionCachingService = service<CompletionCachingService>()
        // The cache is read even when caching is disabled, because the cached value is still
        // needed as the base list for moreSuggestions and to decide whether to log an async
        // completion.
        val cachedCompletion = completionCachingService.getCachedCompletionResponse(context)
        // A cached hit is returned only when caching is enabled and the caller neither forces a
        // refresh nor asks for more suggestions; in those cases the request runs despite the
        // cached entry.
        if (Feature.COMPLETION_CACHING.isEnabled &&
            cachedCompletion != null &&
            !ignoreCache &&
            !moreSuggestions
        ) {
            logCompletionCacheUsed()
            return cachedCompletion
        }
        // Logged only on a cache miss, so a forced refresh that found a cached entry is not
        // counted here.
        if (cachedCompletion == null) {
            logAsyncCompletionUsed()
        }

        // runWithCheckCancelled stays false, so the request runs on the calling thread without
        // watching a progress indicator.
        val response = getCompletions(uuid, context, moreSuggestions = moreSuggestions)
        // When more suggestions are requested, new ones are appended after the cached ones
        val previousCompletions = if (moreSuggestions) {
            cachedCompletion?.completions ?: listOf()
        } else {
            listOf()
        }
        // Example: cached [a, b] and response [b, c] with moreSuggestions give [a, b, c]; without
        // it the result is the response minus empty completion strings.
        val completions = (previousCompletions + response.completions.filterNot { it in previousCompletions })
            .filter { it.completion.isNotEmpty() }
        val fullResponse = response.copy(completions = completions)
        // Failed results are never written, so the next call for this context finds the earlier
        // entry or nothing.
        if (!response.isFailed()) {
            completionCachingService.saveCompletionResponse(context, fullResponse)
        }
        return fullResponse
    }

    // Errors while sending or formatting the result become CompletionResult.FAILED, but
    // formatCompletionContext runs before the try, so its exceptions reach the caller.
    fun getCompletions(
        completionId: UUID,
        context: CompletionContext,
        runWithCheckCancelled: Boolean = false,
        completionPrefix: String? = null,
        moreSuggestions: Boolean = false
    ): CompletionResult {
        val formatCompletionService = service<CompletionContextFormattingService>()
        val contextCompletion = formatCompletionService.formatCompletionContext(context)
        return try {
            // The formatted context goes into the request, while the raw context is what the
            // metrics below receive.
            getCompletionResult(completionId, contextCompletion, runWithCheckCancelled, completionPrefix, moreSuggestions)
        } catch (ignore: ProcessCanceledException) {
            // Cancellation is caught before the generic Exception branch, so it returns FAILED
            // without showing a warning.
            CompletionResult.FAILED
        } catch (e: TellaVanClientTimeoutException) {
            notifier.warning(e.toString())
            val service = service<CompletionEventMetricService>()
            service.logTimeout(completionId, context)
            CompletionResult.FAILED
        } catch (e: Exception) {
            notifier.warning(e.toString())
            // Only status codes from 400 to 599 are logged as errors: 503 is logged, while a
            // response exception carrying 302 only produces the warning.
            if (e is TellaVanClientResponseException && e.statusCode in 400..599) {
                service<CompletionEventMetricService>()
                    .logError(completionId, context, e.statusCode)
            }
            return CompletionResult.FAILED
        }
    }

    private fun getCompletionResult(
        completionId: UUID,
        context: CompletionContext,
        runWithCheckCancelled: Boolean,
        completionPrefix: String?,
        moreSuggestions: Boolean = false
    ): CompletionResult {
        val completionCallableResult = Callable {
            getCompletionsInternal(
                completionId,
                context,
                completionPrefix,
                moreSuggestions
            )
        }
        // Cancelling the current progress indicator ends the wait with ProcessCanceledException,
        // which getCompletions maps to FAILED.
        val completionResult = if (runWithCheckCancelled) {
            val indicator = ProgressManager.getInstance().progressIndicator
            ApplicationUtil.runWithCheckCanceled(completionCallableResult, indicator)
        } else {
            completionCallableResult.call()
        }
        return service<CompletionContextFormattingService>().formatCompletionResult(context, completionResult)
    }

    private fun getCompletionsInternal(
        completionId: UUID,
        context: CompletionContext,
        completionPrefix: String?,
        moreSuggestions: Boolean = false
    ): CompletionResult {
        val request = buildRequest(context, moreSuggestions)
        // withLoggingContext yields the response together with the model time, which is passed on
        // into CompletionResult.
        val (response, modelMs) = withLoggingContext(completionId, context) {
            completionRequestService().send(request, context.language.modelValue)
        }
        // Blank predictions are dropped and duplicates removed before mapping; weights 0.2 and 0.7
        // come out as 0.7 then 0.2.
        val completions = response.predictions
            .filterNot { StringUtils.isBlank(it.str) }
            .distinct()
            .map {
                // modelId is null when no completion model is configured, because buildRequest
                // takes the first configured model or none.
                TellaVanCompletion(
                    completion = it.str,
                    prefix = completionPrefix,
                    weight = it.probability,
                    realProbability = it.realProbability,
                    language = context.language,
                    incompleteScope = response.incompleteScope,
                    usedFlags = response.usedFlags,
                    modelId = request.model?.id
                )
            }
            .sortedByDescending { it.weight }
        // A missing ragSources becomes an empty string.
        return CompletionResult(
            completions,
            modelMs,
            response.incompleteScope,
            ragStatus = response.ragGh.toRagStatus(),
            ragSources = response.ragSources ?: ""
        )
    }

    // Builds a single instance with numSuggestions fixed at 1 and maxSuggestions taken from
    // settings; snippets go out empty and only the snippet files are sent as additionalFiles.
    private fun buildRequest(
        context: CompletionContext,
        moreSuggestions: Boolean = false
    ): CompletionRequest {
        val settings = AppSettingsState.getInstance()
        val settingsService = service<AppSettingsService>()
        val config = settingsService.configuration
        // The file name is sent only when sendFileName is set; otherwise, or when the context has
        // no file name, an empty string is sent.
        return CompletionRequest(
            instances = setOf(
                CompletionRequest.Instance(
                    maxSuggestions = settings.maxSuggestions,
                    language = context.language.modelValue,
                    context = context.context,
                    fileName = context.filename?.takeIf { settings.sendFileName } ?: "",
                    postContext = context.postContext,
                    multilineScope = true,
                    scope = "common",
                    continueFilter = true,
                    wholeLineReplacement = settings.isWholeLineReplacement,
                    userId = UserUtils.getUserName(),
                    numSuggestions = 1,
                    snippets = listOf(),
                    extendedMatching = null,
                    moreSuggestions = moreSuggestions,
                    additionalFiles = context.snippets.map { it.file },
                    experiments = settingsService.experiments.values.toList(),
                    project = context.projectName
                )
            ),
            model = config.completion.models.firstOrNull()
        )
    }

    // Maps the ragGh flag to the status text stored in CompletionResult.
    private fun Boolean.toRagStatus() = if (this) "[github]" else "[]"
}
