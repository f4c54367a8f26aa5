/*
 * Collects completion-usage metrics and passes them to LoggingService. Lookup requests get an
 * event at request time, kept in a concurrent buffer keyed by request UUID. When the lookup closes
 * the event is enriched, then removed and either logged or dropped. Inline completions build their
 * event from the inline model in one call, and failures (timeouts, error answers) drop any
 * buffered event and log an ERROR event instead. Each event built here has the current
 * context-manager settings stamped on it, and in inline mode one event can wait in a single
 * postponed slot until the next log call.
 */
package com.syderix.sberai.service.logging

import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.codeInsight.lookup.LookupEvent
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.syderix.sberai.completion.CompletionContext
import com.syderix.sberai.completion.inline.InlineCompletionModel
import com.syderix.sberai.completion.lookup.TellaVanCompletion
import com.syderix.sberai.service.logging.model.event.saluteye.CompletionEvent
import com.syderix.sberai.service.logging.model.event.saluteye.CompletionEvent.ModelRequestStatus
import com.syderix.sberai.service.logging.model.event.saluteye.CompletionEvent.PredictionStatus
import com.syderix.sberai.service.logging.model.event.saluteye.CompletionEvent.RequestStatusFlag
import com.syderix.sberai.service.logging.model.event.saluteye.CompletionEvent.Type
import com.syderix.sberai.service.logging.model.event.saluteye.Prediction
import com.syderix.sberai.service.settings.AppSettingsState
import com.syderix.sberai.service.settings.AppSettingsState.Mode
import com.syderix.sberai.service.settings.ContextManagerSettingsService
import com.syderix.sberai.service.settings.model.Feature
import com.syderix.sberai.util.logging.MetricUtils
import com.syderix.sberai.util.openapi.PluginUtils
import com.syderix.sberai.util.string.StringUtils
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference

@Service
class CompletionEventMetricService {
    /**
     * Holds events for lookup requests still in progress. An entry stays until remove, logEvent,
     * logLookupCancelled or a failure call takes it out.
     */
    private val eventBuffer: ConcurrentHashMap<UUID, CompletionEvent> = ConcurrentHashMap()
    /**
     * Holds at most one held-back inline event. getAndSet lets only one caller claim each pending
     * event.
     */
    private val postponedEvent = AtomicReference<CompletionEvent>()

    /**
     * Stores the lookup event as it stands when suggestions arrive. A second call with the same
     * UUID overwrites the first entry.
     */
    fun bufferCompletionEvent(
        uuid: UUID, context: CompletionContext, completions: List<TellaVanCompletion>, parameters: CompletionParameters, ragStatus: String?, ragSources: String?, cached: Boolean
    ) {
        eventBuffer[uuid] = newCompletionEvent(context, completions, parameters.editor, ragStatus, ragSources, cached)
    }

    /**
     * The index is a position in the lookup's full item list, not in the filtered plugin
     * completions. Flags on the completion objects are set even when no event is buffered for
     * uuid, but the buffer is rewritten only when one is.
     */
    fun updateLookupCompletionEvent(uuid: UUID, event: LookupEvent, index: Int) {
        val suggestion = event.item?.lookupString
        val lookupItems = event.lookup.items

        // A selected item that is not a plugin completion, or an index out of range, gives null
        // here. That steers the status below to IDE, ESC or NONE.
        val selectedPrediction = lookupItems.getOrNull(index)?.`object` as? TellaVanCompletion

        val completions = lookupItems.map { it.`object` }.filterIsInstance<TellaVanCompletion>()
        // Every plugin completion in the lookup is marked shown, so shownPredictionsQuantity below
        // equals their count; for example, two plugin items among five gives "2".
        completions.forEach { it.shown = true }
        selectedPrediction?.analyzed = true

        eventBuffer[uuid]?.let { completionEvent ->
            val predictionList = completions.mapIndexed { itemIndex, it ->
                Prediction.from(it, itemIndex)
            }

            // replace stores the copy only if the key is still mapped, so an event removed
            // meanwhile is not brought back. The also block sets the settings fields on the copy
            // before it is stored.
            eventBuffer.replace(uuid, completionEvent.copy(
                modelRequestStatus = ModelRequestStatus.SUCCESS,
                predictionUseStatus = selectedPrediction?.let {
                    // Precedence is: a selected plugin completion, then any accepted IDE item,
                    // then an explicit Esc cancel, otherwise NONE.
                    PredictionStatus.GIGA_CODE
                } ?: if (suggestion != null) {
                    PredictionStatus.IDE
                } else if (event.isCanceledExplicitly()) {
                    PredictionStatus.ESC
                } else {
                    PredictionStatus.NONE
                },
                predictions = predictionList,
                shownPredictionsQuantity = completions.count { it.shown }.toString(),
                analyzedPredictionsQuantity = completions.count { it.analyzed }.toString(),
                selectedSuggestionIndex = index.toString(),
                selectedSuggestionProbability = selectedPrediction?.weight?.toString() ?: "0.0",
                selectedSuggestionLen = suggestion?.length?.toString() ?: "0",
                selectedLinesQuantity = StringUtils.countLinesForMetric(suggestion).toString(),
                experimentFlag = MetricUtils.getFlagStatus(completions)
            ).also { applyContextManagerSettings(it) })
        }
    }

    fun remove(uuid: UUID): CompletionEvent? {
        return eventBuffer.remove(uuid)
    }

    /**
     * An unknown or already handled UUID makes this a no-op.
     */
    fun logEvent(uuid: UUID, postpone: Boolean) {
        val event = remove(uuid) ?: return
        val isInlineMode = AppSettingsState.getInstance().mode == Mode.INLINE
        // Postponing happens only in inline mode; otherwise the flag is ignored. The displaced
        // event is sent straight to LoggingService, not through log, so it is compared with
        // nothing.
        if (isInlineMode && postpone) {
            // The new event waits in place of the previously postponed one, which is logged now
            postponedEvent.getAndSet(event)?.also { service<LoggingService>().log(it) }
        } else {
            log(event)
        }
    }

    /**
     * getAndSet(null) always empties the slot. The next call therefore logs its event alone unless
     * logEvent has postponed a new one in between.
     */
    fun log(event: CompletionEvent) {
        // With a postponed event pending, only the lesser of the two is logged
        postponedEvent.getAndSet(null)?.let { service<LoggingService>().log(minOf(event, it)) } ?: service<LoggingService>().log(event)
    }

    /**
     * With lookupPriority2 set or lookup mode active, a cancelled lookup is logged like any other
     * event. Otherwise its buffered event is just discarded.
     */
    fun logLookupCancelled(uuid: UUID, postpone: Boolean) {
        val settings = AppSettingsState.getInstance()
        if (settings.lookupPriority2 || settings.mode == Mode.LOOKUP) {
            logEvent(uuid, postpone)
        } else {
            remove(uuid)
        }
    }

    /**
     * Async outranks cache, so a request that is both gives ASYNC. Lookup events always pass
     * isAsync false, so they get CACHE or NULL.
     */
    private fun toRequestStatusFlag(isAsync: Boolean, isCacheCompletion: Boolean): RequestStatusFlag {
        return if (isAsync) {
            RequestStatusFlag.ASYNC
        } else if (isCacheCompletion) {
            RequestStatusFlag.CACHE
        } else {
            RequestStatusFlag.NULL
        }
    }

    /**
     * An unaccepted prediction is NONE whatever the other flags say, and a partial acceptance
     * outranks scrolling. Callers in this file always pass isScrolled false.
     */
    private fun toPredictionStatus(isAccepted: Boolean, isPartial: Boolean, isScrolled: Boolean): PredictionStatus {
        return if (!isAccepted) {
            PredictionStatus.NONE
        } else if (isPartial) {
            PredictionStatus.GIGA_CODE_PART
        } else if (isScrolled) {
            PredictionStatus.SCROLL
        } else {
            PredictionStatus.GIGA_CODE
        }
    }

    /**
     * The raw context text is included only while LOG_CODE is enabled. Callers record its length
     * either way.
     */
    private fun toContext(context: String): String? {
        return if (Feature.LOG_CODE.isEnabled()) context else null
    }

    private fun getContextStatus(): String {
        return AppSettingsState.getInstance().contextManagerMode.toString()
    }

    /**
     * Mutates the given event in place and returns the same instance, so callers may ignore the
     * result. Booleans are stored in string form, e.g. "true".
     */
    private fun applyContextManagerSettings(event: CompletionEvent): CompletionEvent {
        val contextManagerSettings = ContextManagerSettingsService.getInstance().settings
        return event.apply {
            autoindexNewFilesFolders = contextManagerSettings.isAutoIndex.toString()
            useGitignore = contextManagerSettings.useGitignore.toString()
            useCodebaseIndex = contextManagerSettings.useCodebaseIndex.toString()
            useOpenedTabs = contextManagerSettings.useOpenedTabContext.toString()
            // Records only whether any extra directories are configured, not which ones.
            useExtraFolders = contextManagerSettings.directories.isNotEmpty().toString()
            contextStatus = getContextStatus()
        }
    }

    /**
     * Creates the lookup-mode event with SUCCESS status and no selection fields;
     * updateLookupCompletionEvent fills those later. offset comes from the request context, while
     * newOffset is the caret position at the moment the event is built.
     */
    private fun newCompletionEvent(
        completionContext: CompletionContext,
        completions: List<TellaVanCompletion>,
        editor: Editor,
        ragStatus: String?,
        ragSources: String?,
        isCacheCompletion: Boolean
    ): CompletionEvent {
        return applyContextManagerSettings(CompletionEvent(
            context = toContext(completionContext.context),
            contextLength = completionContext.context.length.toString(),
            postContextLength = completionContext.postContext?.length?.toString() ?: "0",
            language = completionContext.language.name,
            pluginVersion = PluginUtils.tellaVanPluginVersion,
            modelRequestStatus = ModelRequestStatus.SUCCESS,
            mode = Type.LOOKUP,
            predictionsQuantity = completions.size.toString(),
            predictions = completions.mapIndexed { index, it -> Prediction.from(it, index) },
            shownPredictionsQuantity = completions.count { it.shown }.toString(),
            analyzedPredictionsQuantity = completions.count { it.analyzed }.toString(),
            offset = completionContext.offset.toString(),
            newOffset = editor.caretModel.offset.toString(),
            requestStatusFlag = toRequestStatusFlag(false, isCacheCompletion),
            experimentFlag = MetricUtils.getFlagStatus(completions),
            ragStatus = ragStatus,
            ragSources = ragSources,
            moreSuggestionsUsedFlag = "false"
        ))
    }

    /**
     * Builds a complete inline event from the model without touching the buffer or logging it. The
     * caret offset is read inside a read action. For example, three suggestions with currentIndex
     * 1 and completion "abc" give index "1", length "3" and status GIGA_CODE, or GIGA_CODE_PART
     * when isPartial is set.
     */
    fun newInlineCompletionEvent(model: InlineCompletionModel, editor: Editor, currentIndex: Int, moreSuggestions: Boolean = false, isPartial: Boolean = false): CompletionEvent {
        val suggestions = model.suggestions
        // The selection is marked analyzed before counting, so analyzedPredictionsQuantity
        // includes it. An out-of-range currentIndex leaves selected null, which gives status NONE,
        // length "0" and a null probability, unlike the "0.0" used for lookups.
        val selected = suggestions.getOrNull(currentIndex)?.also { it.analyzed = true }
        return applyContextManagerSettings(CompletionEvent(
            context = toContext(model.context),
            contextLength = model.context.length.toString(),
            postContextLength = model.postContext?.length?.toString() ?: "0",
            language = model.language.name,
            pluginVersion = PluginUtils.tellaVanPluginVersion,
            modelRequestStatus = ModelRequestStatus.SUCCESS,
            mode = Type.INLINE,
            predictionsQuantity = suggestions.size.toString(),
            predictions = suggestions.mapIndexed { itemIndex, it -> Prediction.from(it, itemIndex) },
            shownPredictionsQuantity = suggestions.count { it.shown }.toString(),
            analyzedPredictionsQuantity = suggestions.count { it.analyzed }.toString(),
            selectedSuggestionIndex = currentIndex.toString(),
            selectedSuggestionProbability = selected?.weight?.toString(),
            selectedSuggestionLen = selected?.completion?.length?.toString() ?: "0",
            selectedLinesQuantity = StringUtils.countLinesForMetric(selected?.completion).toString(),
            offset = model.offset.toString(),
            newOffset = ReadAction.compute<String, Throwable> { editor.caretModel.offset.toString() },
            requestStatusFlag = toRequestStatusFlag(model.async, model.cached),
            predictionUseStatus = toPredictionStatus(selected != null, isPartial, false),
            moreSuggestionsUsedFlag = moreSuggestions.toString(),
            ragStatus = model.ragStatus,
            ragSources = model.ragSources,
            experimentFlag = MetricUtils.getFlagStatus(suggestions)
        ))
    }

    /**
     * A timeout is reported as an ERROR event flagged TIMEOUT.
     */
    fun logTimeout(uuid: UUID, context: CompletionContext) = logFailure(uuid, context, RequestStatusFlag.TIMEOUT)

    // An HTTP error answer (4xx/5xx) is logged as a failed request; the event has no field for the status code.
    fun logError(uuid: UUID, context: CompletionContext, @Suppress("UNUSED_PARAMETER") statusCode: Int) = logFailure(uuid, context, RequestStatusFlag.NULL)

    /**
     * Any buffered event for the UUID is discarded, not logged, and replaced by a bare ERROR event
     * without predictions. Because it goes through log, it can be weighed against a postponed
     * inline event via minOf. The language is taken from logValue here rather than name.
     */
    private fun logFailure(uuid: UUID, context: CompletionContext, flag: RequestStatusFlag) {
        remove(uuid)
        log(applyContextManagerSettings(CompletionEvent(
            context = toContext(context.context),
            contextLength = context.context.length.toString(),
            postContextLength = context.postContext?.length?.toString() ?: "0",
            language = context.language.logValue,
            pluginVersion = PluginUtils.tellaVanPluginVersion,
            modelRequestStatus = ModelRequestStatus.ERROR,
            mode = Type.INLINE,
            predictionUseStatus = PredictionStatus.NONE,
            requestStatusFlag = flag
        )))
    }

    companion object {
        /**
         * Returns the application-level instance from the IntelliJ service container.
         */
        fun getInstance(): CompletionEventMetricService = service()
    }
}
