/*
 * Produces inline code suggestions for the IDE's inline completion framework. isEnabled turns
 * requests away in power save mode, for a snoozed project, and during typing while a live template
 * lookup item is selected. Requests are debounced by 20 ms, or not at all for explicit calls.
 * getSuggestionDebounced builds a completion context at the caret, fetches completions and hands
 * the model to the event listener. It then merges duplicates by text and turns each remaining
 * completion into one variant. The shared key defined here carries the variant index and
 * completion; the update manager and both listeners read it back.
 */
package com.tellavan.completion

import com.intellij.openapi.util.Key
import com.syderix.sberai.completion.lookup.TellaVanCompletion
import com.tellavan.completion.hint.InlineCompletionShortcutHintElement
import com.tellavan.completion.insert.TellaVanInlineCompletionInsertHandler
import com.tellavan.completion.util.getInlineCompletionElements
import com.intellij.codeInsight.inline.completion.DebouncedInlineCompletionProvider
import com.intellij.codeInsight.inline.completion.InlineCompletionEvent
import com.intellij.codeInsight.inline.completion.InlineCompletionProviderID
import com.intellij.codeInsight.inline.completion.InlineCompletionRequest
import com.intellij.codeInsight.inline.completion.suggestion.InlineCompletionSuggestion
import com.intellij.codeInsight.inline.completion.suggestion.invoke
import com.intellij.codeInsight.lookup.LookupManager
import com.intellij.codeInsight.template.impl.LiveTemplateLookupElement
import com.intellij.ide.PowerSaveMode
import com.intellij.openapi.application.readAction
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.syderix.sberai.completion.CompletionContext
import com.syderix.sberai.completion.inline.InlineCompletionModel
import com.syderix.sberai.completion.inline.newInlineCompletionModel
import com.syderix.sberai.ctxmngr.CompletionContextFactory
import com.syderix.sberai.service.generation.completion.CompletionService
import com.syderix.sberai.service.inline.InlineCompletionSnoozeService
import com.syderix.sberai.service.logging.send
import com.syderix.sberai.service.settings.AppSettingsState
import com.syderix.sberai.util.extention.dropPrefix
import java.time.Instant
import java.util.UUID
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds

/**
 * Pairs a variant's position in the deduplicated list with its completion.
 */
val INLINE_COMPLETION_VARIANT_DATA_KEY = Key.create<Pair<Int, TellaVanCompletion>>("INLINE_COMPLETION_VARIANT")

class TellavanInlineCompletionProvider : DebouncedInlineCompletionProvider() {

    // Created on first use and reused for every request this provider instance handles.
    private val completionService: CompletionService by lazy { CompletionService() }

    override val id: InlineCompletionProviderID = InlineCompletionProviderID("TellavanInlineCompletionProvider")
    override val providerPresentation = TellaVanInlineCompletionProviderPresentation
    override val insertHandler: TellaVanInlineCompletionInsertHandler
        get() = TellaVanInlineCompletionInsertHandler

    override val suggestionUpdateManager: TellaVanInlineCompletionSuggestionUpdateManager
        get() = TellaVanInlineCompletionSuggestionUpdateManager

    override fun isEnabled(event: InlineCompletionEvent): Boolean {
        if (PowerSaveMode.isEnabled()) {
            return false
        }

        // toRequest may yield null. The resulting null project counts as not snoozed.
        val request = event.toRequest()
        val project = request?.editor?.project
        if (isSnoozedFor(project)) {
            return false
        }

        // An active live template item blocks only document changes, so an explicit call still
        // goes through.
        if (event is InlineCompletionEvent.DocumentChange && isCurrentLookupLiveTemplate(event.editor)) {
            return false
        }

        return true
    }

    override suspend fun getDebounceDelay(request: InlineCompletionRequest): Duration {
        return if (isZeroDebounce(request.event)) Duration.ZERO else 20.milliseconds
    }

    override suspend fun getSuggestionDebounced(request: InlineCompletionRequest): InlineCompletionSuggestion {
        // Any event whose class simple name is Backspace, from whatever package, yields no
        // suggestion.
        if (request.event.javaClass.simpleName == "Backspace") {
            return InlineCompletionSuggestion.Empty
        }
        // Explicit calls always proceed. Automatic triggers need the autoCompletions setting on
        // and no live template item selected in the lookup.
        if (request.event is InlineCompletionEvent.DirectCall || (AppSettingsState.getInstance().autoCompletions && !isCurrentLookupLiveTemplate(request.editor))) {
            val editor = request.editor
            val pos = readAction { editor.caretModel.offset }
            val context = CompletionContextFactory.create(
                editor,
                pos,
                AppSettingsState.getInstance()
            )
            if (!context.isValid()) {
                return InlineCompletionSuggestion.Empty
            }
            send("completion.hint.triggered")
            // Explicit calls bypass the cache and ask for more suggestions. Automatic ones do
            // neither.
            val (disableCache, moreSuggestions) =
                if (request.event is InlineCompletionEvent.DirectCall) {
                    true to true
                } else {
                    false to false
                }
            val model = fetchCompletion(context, disableCache, moreSuggestions, pos)
            // The model is handed over before the empty check, so the tracker has a model even
            // when no variant is shown.
            TellavanInlineCompletionEventListener.setModel(model)
            val suggestions = model.suggestions
            if (suggestions.isEmpty()) {
                return InlineCompletionSuggestion.Empty
            }
            return InlineCompletionSuggestion {
                // Read when the variants are built, which can be after the completions were
                // fetched.
                val lineNumber = readAction { editor.document.getLineNumber(editor.caretModel.offset) }
                // Completions with identical text merge into one. The higher weight wins, ties go
                // to the higher realProbability, and an exact tie keeps the earlier entry. For
                // example, two "foo()" entries weighted 3 and 5 keep the weight-5 one. Variant
                // order follows each text's first appearance.
                suggestions.groupingBy { it.completion }.reduce { _, acc, elem ->
                    when {
                        acc.weight > elem.weight -> acc
                        acc.weight == elem.weight -> {
                            if (acc.realProbability >= elem.realProbability) acc
                            else elem
                        }

                        else -> elem
                    }
                }.values.forEachIndexed { idx, completion ->
                    val text = completion.completion
                    variant { data ->
                        data.putUserData(INLINE_COMPLETION_VARIANT_DATA_KEY, idx to completion)
                        val elements = readAction { request.getInlineCompletionElements(pos, text) }
                        // A variant with no elements emits nothing, not even the shortcut hint.
                        if (elements.isEmpty()) return@variant
                        for (element in elements) {
                            emit(element)
                        }
                        // The hint comes last and is told whether the completion spans several
                        // lines.
                        emit(InlineCompletionShortcutHintElement(lineNumber, text.contains('\n')))
                    }
                }
            }
        }
        return InlineCompletionSuggestion.Empty
    }

    private fun fetchCompletion(
        context: CompletionContext,
        disableCache: Boolean,
        moreSuggestions: Boolean,
        offset: Int
    ): InlineCompletionModel {
        // The time and the random id are taken before the fetch, and the same id goes both to the
        // service and into the model.
        val requestTime = Instant.now()
        val requestId = UUID.randomUUID()
        val originalResult = completionService.getCompletionsWithCache(requestId, context, disableCache, moreSuggestions)
        val completionResult = originalResult.copy(
            completions = originalResult.completions.map {
                // Each completion's text goes through dropPrefix with the entry's prefix, or an
                // empty string when it has none. The copy's second field is set to null, and
                // entries whose text ends up empty are dropped.
                it.copy(it.completion.dropPrefix(it.prefix ?: ""), null)
            }.filter { it.completion.isNotEmpty() }
        )
        return newInlineCompletionModel(
            context,
            completionResult,
            requestId,
            requestTime,
            moreSuggestions,
            offset
        )
    }

    // True only when the active lookup's current item is a live template. No lookup at all gives
    // false.
    private fun isCurrentLookupLiveTemplate(editor: Editor) = runReadAction {
        LookupManager.getActiveLookup(editor)?.currentItem
    } is LiveTemplateLookupElement

    private fun isSnoozedFor(project: Project?): Boolean {
        return project?.service<InlineCompletionSnoozeService>()?.isSnoozed ?: false
    }

    private fun isZeroDebounce(event: InlineCompletionEvent): Boolean {
        return event is InlineCompletionEvent.DirectCall
    }

}
