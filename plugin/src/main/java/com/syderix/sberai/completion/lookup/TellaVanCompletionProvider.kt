package com.syderix.sberai.completion.lookup

import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.codeInsight.completion.CompletionProvider
import com.intellij.codeInsight.completion.CompletionResultSet
import com.intellij.codeInsight.completion.InsertionContext
import com.intellij.codeInsight.completion.PrioritizedLookupElement
import com.intellij.codeInsight.lookup.Lookup
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.LookupElementBuilder
import com.intellij.codeInsight.lookup.LookupElementPresentation
import com.intellij.codeInsight.lookup.LookupElementRenderer
import com.intellij.codeInsight.lookup.LookupManager
import com.intellij.openapi.components.service
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.UserDataHolder
import com.intellij.util.PlatformUtils
import com.intellij.util.ProcessingContext
import com.syderix.sberai.completion.CompletionContext
import com.syderix.sberai.completion.inline.CompletionPreviewProvider
import com.syderix.sberai.service.generation.completion.CompletionService
import com.syderix.sberai.service.logging.CompletionEventMetricService
import com.syderix.sberai.service.logging.LoggingService
import com.syderix.sberai.service.logging.model.event.call.CompletionCallEvent
import com.syderix.sberai.service.settings.AppSettingsState
import com.syderix.sberai.service.settings.AppUrls
import com.syderix.sberai.service.statistics.CharSource
import com.syderix.sberai.service.statistics.StatisticsKey
import com.syderix.sberai.util.string.StringUtils
import com.syderix.sberai.widget.TellaVanIcons
import java.time.Duration
import java.time.Instant
import java.util.Comparator
import java.util.UUID
import java.util.stream.Collectors

/**
 * TellaVan completion provider to provide completions in lookup list.
 *
 * This provider ends in providing list of completions to [com.intellij.codeInsight.lookup.LookupElement]
 * via [CompletionResultSet] and saving [uuid] to [LOOKUP_CTX_KEY] [Lookup.setUserData]
 */
class TellaVanCompletionProvider : CompletionProvider<CompletionParameters>() {

    companion object {
        /**
         * Holds the context of the latest completion run for each lookup. getContext returns null
         * when the lookup is not a UserDataHolder or has no context yet.
         */
        private val LOOKUP_CTX_KEY = Key.create<LookupContext>("TellaVan.LookupContext")

        fun getContext(lookup: Lookup?) =
            (lookup as? UserDataHolder)?.let { LOOKUP_CTX_KEY[it] }
    }

    private val settings = AppSettingsState.getInstance()
    private val loggingService = LoggingService.instance
    private val completionService = CompletionService()

    class Renderer : LookupElementRenderer<LookupElement>() {
        override fun renderElement(element: LookupElement, presentation: LookupElementPresentation) {
            // Prepare
            val tellaVanCompletion = element.`object` as TellaVanCompletion
            val label = tellaVanCompletion.completion
            val weight = tellaVanCompletion.weight
            // Render
            presentation.itemText = label
            // Math.round gives a Long, so a weight of 72.4 shows as "72%".
            presentation.typeText = Math.round(weight).toString() + "%"
            presentation.isTypeIconRightAligned = true
            presentation.icon = TellaVanIcons.lookup
        }
    }

    override fun addCompletions(
        parameters: CompletionParameters,
        processingContext: ProcessingContext,
        completionResultSet: CompletionResultSet
    ) {
        // Track start time for completions
        val startTime = Instant.now()
        // Generate UUID event (completion session)
        val uuid = UUID.randomUUID()
        // Prefix which is inserted to either replace or prepend text,
        // extract prefix from last token to restart the charOffset from the last token
        var prefix = completionResultSet.prefixMatcher.prefix
        val lastTokenPrefix = StringUtils.lastToken(prefix)
        var completions: List<TellaVanCompletion> = emptyList()

        // Possibly restart completion charOffset from the last token
        var completionResultSetOffset = completionResultSet
        // If lastToken returns a shorter tail, the result set is rematched on that tail only.
        if (lastTokenPrefix != prefix) {
            completionResultSetOffset = completionResultSet.withPrefixMatcher(lastTokenPrefix)
            prefix = completionResultSetOffset.prefixMatcher.prefix
        }

        // Compute current completion context
        val document = parameters.editor.document
        val context = CompletionContext.from(parameters.editor, parameters.offset, settings, null)
        // An invalid context returns before anything is requested, buffered or logged.
        if (!context.isValid()) return
        // Dropped text
        val dropped = prefix.substring(0, prefix.length - lastTokenPrefix.length)
        // Prefix to insert
        prefix = dropped + lastTokenPrefix
        var ragStatus: String? = null
        var ragSources: String? = null
        var cached = false

        // LOOKUP only: get current completions
        if (settings.mode == AppSettingsState.Mode.LOOKUP) {
            val tellaVanCompletionsAndEvent = completionService.getCompletions(uuid, context, true, prefix)

            // Assign current completions
            completions = tellaVanCompletionsAndEvent.completions.map { it.copy(completion = it.completion.trimEnd('\n')) }
            ragStatus = tellaVanCompletionsAndEvent.ragStatus
            ragSources = tellaVanCompletionsAndEvent.ragSources
            cached = tellaVanCompletionsAndEvent.cached

            // Create [LookupElement]
            completionResultSetOffset.restartCompletionOnAnyPrefixChange()
            completionResultSetOffset.addAllElements(toLookupElements(completions))
        }

        // Track event
        val activeLookup = LookupManager.getActiveLookup(parameters.editor)
        // Metrics and the lookup context are recorded only while a lookup is shown in this editor.
        if (activeLookup != null) {
            // Add metadata to the [lookup]: zero-based line and column of the caret
            val lineNumber = document.getLineNumber(parameters.offset)
            val lineStartOffset = document.getLineStartOffset(lineNumber)
            // The column is zero-based; for an offset of 57 on a line starting at 50, the column
            // is 7.
            val characterCount = parameters.offset - lineStartOffset

            // Track event
            service<CompletionEventMetricService>().bufferCompletionEvent(
                uuid, context, completions, parameters, ragStatus, ragSources, cached
            )
            // Store lookup context
            updateLookupContext(activeLookup, lineNumber, characterCount, context, parameters, uuid)
        }

        // Log the call
        val autoCompletion = parameters.invocationCount == 0
        // This duration also covers the service call and the metric buffering above.
        val totalTimeMs = Duration.between(startTime, Instant.now()).toMillis()
        val language = context.language.logValue
        val filename = parameters.originalFile.virtualFile?.name ?: parameters.originalFile.name
        val fileContainsDsImports = context.dsImportPresent
        notifyLoggingService(uuid, autoCompletion, totalTimeMs, language, filename, fileContainsDsImports)
    }

    /**
     * The ascending sort fixes only the order in which elements are added; the display order comes
     * from the proximity and priority wrappers below.
     */
    private fun toLookupElements(tellaVanCompletions: List<TellaVanCompletion>): List<LookupElement> =
        tellaVanCompletions.stream()
        .sorted(Comparator.comparing(TellaVanCompletion::weight))
        .map(::getBuilder)
        // Order should be:
        //  1. Forced [TellaVanCompletion]s with N% weight
        //  2. Rest of [TellaVanCompletion]s with N% weight
        //  3. Rest of regular lookup values (variables, methods etc.)
        .map {
            // The weight rounded to an int becomes the proximity, so a weight of 72.6 gives 73 and
            // sorts above 72.
            PrioritizedLookupElement.withExplicitProximity(
                it, it.`object`.let { c -> Math.round((c as TellaVanCompletion).weight).toInt() }
            )
        }
        .map {
            // FORCE completions get priority 1.0 and all others 0.0, which places forced items
            // above the rest of the TellaVan items.
            PrioritizedLookupElement.withPriority(
                it, if (it.`object`.let { c -> (c as TellaVanCompletion).weightMode == TellaVanCompletion.WeightMode.FORCE }) 1.0 else 0.0
            )
        }
        .collect(Collectors.toList())

    /**
     * Link [lookup] with [LOOKUP_CTX_KEY] context,
     * i.e. generate [uuid] should be tied to the [lookup], so
     * it is saved into it.
     *
     * Also report if typical lookup was cancelled (court on [lookup] cleanup).
     */
    private fun updateLookupContext(
        lookup: Lookup,
        line: Int,
        column: Int,
        context: CompletionContext,
        parameters: CompletionParameters,
        uuid: UUID
    ) {
        // Lookups that are not UserDataHolders get no stored context and no cancellation event.
        val lookupDataHolder = lookup as? UserDataHolder ?: return
        val previous = LOOKUP_CTX_KEY[lookupDataHolder]
        // Track event, if previous exists - this means user didn't review previous gen,
        // as well as didn't perform completion from preview
        previous?.let {
            val isPreviewRecentlyVisible = CompletionPreviewProvider.getInstance(lookup.editor) != null
            service<CompletionEventMetricService>().logLookupCancelled(it.uuid, isPreviewRecentlyVisible)
        }

        // Save a link to the up-to-date uuid
        LOOKUP_CTX_KEY[lookupDataHolder] = LookupContext(
            uuid, context, line, column, parameters.originalFile.virtualFile?.name ?: parameters.originalFile.name, context.language
        )
    }

    private fun getBuilder(tellaVanCompletion: TellaVanCompletion) = LookupElementBuilder.create(tellaVanCompletion, tellaVanCompletion.completion)
        .withRenderer(Renderer())
        .withInsertHandler(::insertHandler)

    private fun insertHandler(context: InsertionContext, item: LookupElement) {
        // Get text to insert
        val tellaVanCompletion = item.`object` as TellaVanCompletion
        val completion = tellaVanCompletion.completion
        val prefix = tellaVanCompletion.prefix
        // Insert the text (in whole line)
        val document = context.document
        val offset = context.tailOffset
        val line = document.getLineNumber(offset)
        val lineStartOffset = document.getLineStartOffset(line)
        val lineEndOffset = document.getLineEndOffset(line)
        val lineBefore = document.getText(TextRange.create(lineStartOffset, offset))
        val lineAfterRaw = document.getText(TextRange.create(offset, lineEndOffset))
        // With whole-line replacement on, the text after the caret is passed as empty, and the
        // replaceString below drops the rest of the line.
        val lineAfter: String = if (!settings.isWholeLineReplacement) lineAfterRaw else ""
        val insertion = StringUtils.getInsertion(lineBefore, completion, lineAfter).let { StringUtils.appendClosingBracketIfNeeded(it, lineAfter) }
        // Remove prefix from the inserted text, since prefix is already inserted
        var finalInsertion = insertion
        if (prefix != null) {
            // The prefix is already in the document, so it is cut from the front of the insertion.
            // This requires the insertion to be at least prefix.length long; for a prefix "val"
            // only the text after the first three characters is written.
            finalInsertion = insertion.substring(prefix.length)
        }
        // The marker is set before the replace, so the characters this change inserts are counted
        // as coming from GIGA_CODE.
        document.putUserData(StatisticsKey.CHAR_SOURCE_KEY, CharSource.GIGA_CODE)
        document.replaceString(offset, lineEndOffset, finalInsertion)
        // Shift the caret to the end of the suggestion
        val model = context.editor.caretModel
        model.moveToOffset(offset + finalInsertion.length)
    }

    private fun notifyLoggingService(uuid: UUID,
                                     autoCompletion: Boolean,
                                     totalMs: Long,
                                     language: String,
                                     filename: String,
                                     fileContainsDSImports: Boolean?) {
        loggingService.log(
            CompletionCallEvent(uuid).apply {
                type = CompletionCallEvent.CompletionCallEventType.LOOKUP
                this.autoCompletion = autoCompletion
                this.totalMs = totalMs
                this.language = language
                this.filename = filename
                url = AppUrls.urls.model
                timeout = settings.timeout.toInt()
                useDSModelForPython = false
                autoSwitchToDSModel = false
                this.fileContainsDSImports = fileContainsDSImports
                // The notification flag is reported as true only in PyCharm.
                showAutoSwitchToDSModelNotification = PlatformUtils.isPyCharm() && settings.showAutoSwitchToDSModelNotification
                maxSuggestions = settings.maxSuggestions
                maxTokens = settings.maxTokens
                inlineColorRGB = settings.inlineColorRGB
            }
        )
    }
}
