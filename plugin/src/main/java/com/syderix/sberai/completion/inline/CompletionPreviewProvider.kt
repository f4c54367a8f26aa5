package com.syderix.sberai.completion.inline

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ex.util.EditorUtil
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiFile
import com.intellij.refactoring.rename.inplace.InplaceRefactoring
import com.syderix.sberai.completion.CompletionContext
import com.syderix.sberai.completion.inline.listeners.DocumentChangeHolder
import com.syderix.sberai.completion.inline.listeners.InlineCaretListener
import com.syderix.sberai.completion.inline.listeners.InlineFocusListener
import com.syderix.sberai.completion.inline.render.TellaVanInlay
import com.syderix.sberai.completion.lookup.TellaVanCompletion
import com.syderix.sberai.service.generation.completion.infra.CompletionCachingService
import com.syderix.sberai.service.logging.CompletionEventMetricService
import com.syderix.sberai.service.logging.LoggingService
import com.syderix.sberai.service.logging.model.event.call.LookupPluginEvent
import com.syderix.sberai.service.logging.model.event.saluteye.CompletionEvent
import com.syderix.sberai.service.settings.AppSettingsState
import com.syderix.sberai.service.statistics.CharSource
import com.syderix.sberai.service.statistics.StatisticsKey
import com.syderix.sberai.util.string.StringUtils
import java.time.Duration
import java.time.Instant

/**
 * Отображает подсказки автодополнения в редакторе IntelliJ IDEA как inline completion.
 * Экземпляр создается методом [createInstance].
 * Для переключения между подсказками используется метод [togglePreview], а для принятия - метод [acceptCompletion].
 * Данный класс реализует [Disposable] и освобождается вместе с редактором.
 * Также этот класс отвечает за логирование событий вызова, взаимодействия и отмены посредством [LoggingService] и [CompletionEventMetricService].
 * Текущий экземпляр хранится в user data редактора по ключу [INLINE_COMPLETION_PREVIEW].
 */
class CompletionPreviewProvider private constructor(val editor: Editor,
                                private var model: InlineCompletionModel,
                                private var offset: Int,
                                defaultIndex: Int = 0) : Disposable {

    companion object {
        /**
         * Логгер класса.
         */
        private val logger = Logger.getInstance(CompletionPreviewProvider::class.java)

        /**
         * Время показа подсказки [TellaVanCompletion] в миллисекундах, после которого она считается просмотренной.
         */
        private const val ANALYZED_MS = 750

        /**
         * Ключ user data, под которым в [Editor] хранится текущий экземпляр.
         */
        private val INLINE_COMPLETION_PREVIEW: Key<CompletionPreviewProvider> =
            Key.create("INLINE_COMPLETION_PREVIEW")

        /**
         * Если подсказка с индексом [index] совпадает с уже показанной [displayedCompletion],
         * возвращает индекс следующей подсказки, иначе возвращает [index].
         */
        private fun adjustIndex(
            completions: List<TellaVanCompletion>?, index: Int,
            displayedCompletion: String?
        ): Int {
            // Moving on needs at least two suggestions, and the index wraps. With 3 suggestions
            // and index 2 matching the displayed text, the result is (2 + 1) % 3 = 0.
            return if (completions != null && completions.size >= 2 && completions[index].completion == displayedCompletion) {
                val nextIndex = index + 1
                nextIndex % completions.size
            } else {
                index
            }
        }

        /**
         * Если для [editor] есть [CompletionPreviewProvider.getInstance], тогда возвращает результат его [repaint].
         * С помощью данной функции можно попытаться обновить отображение автодополнений.
         * Вернется null если по каким-то причинам перерисовка неудачна.
         * Для понимания [context] и [offset] смотреть [CompletionPreviewProvider.repaint].
         */
        @JvmStatic
        fun repaint(editor: Editor, context: CompletionContext, offset: Int): TellaVanCompletion? {
            return getInstance(editor)?.repaint(context, offset)
        }

        /**
         * Используется чтобы создать или пересоздать [CompletionPreviewProvider] для данного [editor] с данным [icr].
         * Созданный объект будет сохранен в [Editor.putUserData] вместе с [InlineCompletionModel] и [offset], где генерация должна быть
         * применена.
         * Если [keepIndex] == true, тогда сохраняется индекс текущей подсказки предыдущего объекта.
         */
        @JvmStatic
        fun createInstance(
            editor: Editor,
            icr: InlineCompletionModel,
            offset: Int,
            keepIndex: Boolean = false
        ): TellaVanCompletion? {
            // The old instance is read before it is disposed, because disposal clears the key. Its
            // index and displayed text are needed to pick the next suggestion.
            val old = getInstance(editor)
            val nextIndex = adjustIndex(
                icr.suggestions,
                if (keepIndex) old?.currentIndex ?: 0 else 0,
                old?.displayedCompletion?.completion
            )
            if (old != null) {
                // The old instance must be disposed before the new one is stored: its dispose()
                // clears the same user-data key and would otherwise remove the new provider.
                Disposer.dispose(old)
            }
            val provider = CompletionPreviewProvider(editor, icr, offset, nextIndex)
            editor.putUserData(INLINE_COMPLETION_PREVIEW, provider)
            return provider.createPreview()
        }

        /**
         * Возвращает объект [CompletionPreviewProvider], связанный с [editor], или null, если его нет.
         */
        @JvmStatic
        fun getInstance(editor: Editor): CompletionPreviewProvider? {
            return editor.getUserData(INLINE_COMPLETION_PREVIEW)
        }

        /**
         * Вызывается когда пользователь нажимает ESC.
         * Если определен [CompletionPreviewProvider.getInstance] и изменение документа не игнорируется,
         * вызывает [CompletionPreviewProvider.onUserCancelled].
         * После этого вызывает [clear].
         */
        fun escape(editor: Editor) {
            getInstance(editor)?.let {
                // ESC is reported only for changes that are not ignored. clear() runs either way
                // but repeats the same check.
                if (!DocumentChangeHolder.getInstance().shouldIgnoreChange(editor.document, editor.document.modificationStamp)) {
                    it.onUserCancelled()
                }
            }
            clear(editor)
        }

        /**
         * Используется для очистки отрисованного inline completion у данного [editor].
         * Вызывает метод [CompletionPreviewProvider.clear] у связанного экземпляра, если он есть.
         */
        @JvmStatic
        fun clear(editor: Editor) {
            getInstance(editor)?.clear()
        }
    }

    private val settings = AppSettingsState.getInstance()

    private var tellaVanInlay: TellaVanInlay

    private val loggingService = LoggingService.getInstance()

    /**
     * Момент, с которого показывается текущая подсказка.
     */
    private var currentIndexStartTime: Instant = Instant.now()

    private var currentIndex = defaultIndex

    init {
        // Disposal on editor release clears the user-data key, so no provider outlives its editor.
        EditorUtil.disposeWithEditor(editor, this)
        tellaVanInlay = TellaVanInlay.create(this)
        InlineCaretListener(this)
        InlineFocusListener(this)
    }

    var displayedCompletion: TellaVanCompletion? = null
        private set

    /**
     * Throws when the list is empty or the index is out of range. The accept methods check for an
     * empty list first.
     */
    private val currentSuggestion: TellaVanCompletion
        get() = model.suggestions[currentIndex]

    /**
     * Удаляет экземпляр из user data редактора.
     */
    override fun dispose() {
        editor.putUserData(INLINE_COMPLETION_PREVIEW, null)
    }

    /**
     * Принимает текущую подсказку целиком и после этого освобождает экземпляр.
     */
    fun acceptCompletion(caret: Caret?) {
        // Without a caret, a PSI file or suggestions, nothing is inserted and the instance is not
        // disposed.
        if (caret == null || ensurePsiFile() == null || model.suggestions.isEmpty())
            return
        try {
            // Whole acceptance is logged as non-partial. A suggestion ending in a newline also
            // makes the next document change ignored.
            currentSuggestion.let { acceptCompletion(it, it.completion.endsWith("\n"), true) }
        } catch (ex: Throwable) {
            logger.warn("Failed to accept completion", ex)
        } finally {
            // The instance is disposed even when insertion throws. The partial accept methods keep
            // it.
            Disposer.dispose(this)
        }
    }

    /**
     * Используется когда пользователь принимает первое слово.
     * Подсказка сокращается до первого слова вместе с предшествующими разделителями и вставляется через [acceptCompletion].
     */
    fun acceptFirstWord(caret: Caret?) {
        if (caret == null || ensurePsiFile() == null || model.suggestions.isEmpty())
            return

        try {
            currentSuggestion.let {
                val firstWordCompletion =
                    StringUtils.getFirstWordWithLeadingSeparators(it.completion)
                // incompleteScope is true only when text was cut off. It suppresses the closing
                // bracket and keeps the next change from being ignored.
                acceptCompletion(
                    currentSuggestion.copy(
                        completion = firstWordCompletion,
                        incompleteScope = firstWordCompletion != currentSuggestion.completion
                    )
                )
            }
        } catch (ex: Throwable) {
            logger.warn("Failed to accept completion", ex)
        }
    }

    /**
     * Используется когда пользователь принимает первую строку.
     * Подсказка сокращается до первой строки и вставляется через [acceptCompletion].
     */
    fun acceptFirstLine(caret: Caret?) {
        if (caret == null || ensurePsiFile() == null || model.suggestions.isEmpty())
            return
        try {
            currentSuggestion.let {
                val firstLineCompletion =
                    StringUtils.getFirstLineWithLeadingAndTrailingSpaces(it.completion)
                acceptCompletion(
                    currentSuggestion.copy(
                        completion = firstLineCompletion,
                        incompleteScope = firstLineCompletion != currentSuggestion.completion
                    )
                )
            }
        } catch (ex: Throwable) {
            logger.warn("Failed to accept completion", ex)
        }
    }

    /**
     * Переключает показ на соседнюю подсказку в направлении [order].
     * Отмечает текущую подсказку просмотренной, если она показывалась не меньше [ANALYZED_MS].
     * Пересоздает [tellaVanInlay].
     */
    fun togglePreview(order: CompletionOrder) {
        val suggestions = model.suggestions
        val nextIndex = currentIndex + order.diff()
        val count = suggestions.size
        //если подсказка одна и пользователь снова вызывает lookup, то подгружаем остальных кандидатов в lookup
        if (count == 1 && model.moreSuggestions == false) {
            InlineCompletionHandler.INSTANCE.retrieveAndShowCompletionLater(editor, offset, model.selectedLookup)
        }

        val now = Instant.now()
        val exposedMs = Duration.between(currentIndexStartTime, now).toMillis()
        // Only suggestions shown for at least ANALYZED_MS are marked as viewed. The timer restarts
        // for the next one.
        if (exposedMs >= ANALYZED_MS) {
            model.suggestions[currentIndex].analyzed = true
        }
        currentIndexStartTime = now
        // Adding count keeps the result non-negative. A step of -1 from index 0 with 3 suggestions
        // gives (3 - 1) % 3 = 2.
        currentIndex = (count + nextIndex) % count

        // The inlay is recreated rather than re-rendered in place.
        Disposer.dispose(tellaVanInlay)
        tellaVanInlay = TellaVanInlay.create(this)
        createPreview()
    }

    /**
     * Если изменение документа не игнорируется, отправляет событие автоматической отмены
     * (если событие отмены еще не отправлено) и освобождает экземпляр.
     */
    fun clear() {
        val documentChangeHolder = service<DocumentChangeHolder>()
        val doc = editor.document
        // When the change is ignored, clear() does nothing at all and the preview stays.
        if (!documentChangeHolder.shouldIgnoreChange(doc, editor.document.modificationStamp)) {
            if (!cancelEventSent) {
                createAutoCancelEvent()?.let {
                    service<CompletionEventMetricService>().log(it)
                    cancelEventSent = true
                }
            }
            Disposer.dispose(this)
        }
    }

    private fun completionEventMetricService(): CompletionEventMetricService = service()

    private fun logEvents(events: Pair<LookupPluginEvent, CompletionEvent?>) {
        loggingService.log(events.first)
        events.second?.let { completionEventMetricService().log(it) }
        // An accept marks the cancel event as sent, so a later clear or escape does not also log a
        // cancel.
        cancelEventSent = true
    }

    private fun ensurePsiFile(): PsiFile? {
        return editor.project?.let { PsiDocumentManager.getInstance(it).getPsiFile(editor.document) }
    }

    /**
     * Берет текущую подсказку из модели, сохраняет ее как показанную
     * и рендерит в редактор, если нет выделения и активного inplace-переименования.
     * @return [TellaVanCompletion] для текущей подсказки, или null, если предпросмотр не создан.
     */
    private fun createPreview(): TellaVanCompletion? {
        val suggestion = model.suggestions[currentIndex]
        CompletionCachingService.getInstance().setDisplayedSuggestion(suggestion)
        displayedCompletion = suggestion

        // The suggestion is cached and stored as displayed even when nothing is rendered. The
        // method then returns null.
        if (editor is EditorImpl && !editor.selectionModel.hasSelection()) {
            val inplaceRenamer = InplaceRefactoring.getActiveInplaceRenamer(editor)
            if (inplaceRenamer == null) {
                try {
                    // Guarded block checking covers only the render and is stopped in finally,
                    // even when rendering throws.
                    editor.document.startGuardedBlockChecking()
                    tellaVanInlay.render(editor, suggestion, offset)
                    return suggestion
                } finally {
                    editor.document.stopGuardedBlockChecking()
                }
            }
        }

        return null
    }


    /**
     * Перерисовывает текущую подсказку для нового положения [newOffset].
     * Если перерисовка не удалась, отправляется событие автоматической отмены.
     *
     * @param context новый контекст автодополнения
     * @param newOffset новое смещение в документе
     *
     * @return текущий [TellaVanCompletion] после перерисовки (или null если перерисовка неудачна).
     */
    fun repaint(context: CompletionContext, newOffset: Int): TellaVanCompletion? {
        // The cancel event is built before repaintInternal changes model and offset, so it
        // reflects the suggestion that was on screen. It is logged only when the repaint fails.
        val completionEvent = createAutoCancelEvent()

        return repaintInternal(context, newOffset).also {
            if (it == null) {
                completionEvent?.let {
                    service<CompletionEventMetricService>().log(it)
                    cancelEventSent = true
                }
            }
        }
    }

    private fun repaintInternal(context: CompletionContext, newOffset: Int): TellaVanCompletion? {
        val oldContext = model.context
        val newContext = context.context

        // A positive value means the user typed ahead. A negative value means text was removed,
        // and then the preview is dropped.
        val textInserted = newOffset - offset

        //если текст дописан, старый контекст должен остаться началом нового
        if (textInserted > 0) {
            if (!newContext.startsWith(oldContext)) {
                return null
            }
        } else if (textInserted < 0) {
            return null
        }

        // A non-empty lookup selection forces filtering even when no text was typed.
        val selectedChanged = (context.selectedLookup ?: "").isNotEmpty()
        val contextUpdateNeeded = textInserted > 0 || selectedChanged
        if (contextUpdateNeeded) {
            //обновляем контекст в дополнениях
            val existingSuggestions = model.suggestions
                .filter { (oldContext + it.completion).startsWith(newContext) }
                //удаляем дополнения, которые противоречат текущим вариантам lookup
                .filter { it.completion.startsWith(context.selectedLookup ?: "") }

            // Example: old context "fo", suggestion "obar", new context "foo". "foobar" starts
            // with "foo", so it is kept and drop(1) leaves "bar".
            val adjustedSuggestions = existingSuggestions.map {
                val completion = if (textInserted >= 0) {
                    it.completion.drop(textInserted)
                } else {
                    oldContext.takeLast(-textInserted) + it.completion
                }

                it.copy(completion = completion, analyzed = false)
            }

            // caretOffset receives the offset from before this repaint, because offset itself is
            // updated only after a suggestion is found.
            model = model.copy(
                context = newContext, suggestions = adjustedSuggestions, offset = offset
            )
        }

        //берем подсказку по текущему индексу, если она есть
        val suggestion = model.suggestions.getOrNull(currentIndex) ?: return null

        // An empty remainder means the user typed the whole suggestion, and this counts as a
        // failed repaint.
        if (suggestion.completion.isEmpty()) {
            return null
        }

        // Offset changes only on success. A failed repaint keeps the old offset.
        offset = newOffset
        Disposer.dispose(tellaVanInlay)
        tellaVanInlay = TellaVanInlay.create(this)
        tellaVanInlay.render(editor, suggestion, offset)

        return suggestion
    }

    /**
     * Вставка [completion] для [offset] в IntelliJ Idea
     *
     * @param completion вставляемая подсказка автодополнения
     * @param ignoreChange вызвать [DocumentChangeHolder.ignoreChangeFor] после вставки
     * @param wholeLineApply подсказка принята целиком, иначе событие помечается как частичное
     */
    private fun acceptCompletion(
        completion: TellaVanCompletion, ignoreChange: Boolean = false, wholeLineApply: Boolean = false,
    ) {
        val added = completion.completion
        val doc = editor.document
        val lineNumber = doc.getLineNumber(offset)
        val lineStart = doc.getLineStartOffset(lineNumber)
        val lineEnd = doc.getLineEndOffset(lineNumber)
        val prefix = doc.getText(TextRange.create(lineStart, offset))
        var suffix = doc.getText(TextRange.create(offset, lineEnd))
        // Without the suffix, the insertion replaces everything from offset to the end of the
        // line, because replaceString below always covers offset..lineEnd.
        if (settings.isWholeLineReplacement) {
            suffix = ""
        }
        var insertion = StringUtils.getInsertion(prefix, added, suffix)
        // для незавершенной области закрывающая скобка не добавляется
        if (!completion.incompleteScope) {
            insertion = StringUtils.appendClosingBracketIfNeeded(insertion, suffix)
        }

        // Events are built before the document changes, so they describe the model and index as
        // shown at acceptance.
        val events = collectEvents(completion, !wholeLineApply)
        // The char source is set before replaceString, so the inserted characters are attributed
        // to this plugin.
        doc.putUserData(StatisticsKey.CHAR_SOURCE_KEY, CharSource.GIGA_CODE)
        doc.replaceString(offset, lineEnd, insertion)
        // While the caret moves, createAutoCancelEvent returns null, so caret-driven repaint or
        // clear does not log an auto-cancel for an accepted suggestion.
        inAccept = true
        try {
            // The caret lands after the suggestion text only, not after any closing bracket
            // appended to the insertion.
            editor.caretModel.moveToOffset(offset + added.length)
        } finally {
            inAccept = false
        }
        val serv = service<DocumentChangeHolder>()
        // изменение после вставки, заканчивающейся фигурной скобкой, игнорируется
        if (charArrayOf('{', '}').any { added.trim().endsWith(it) } || ignoreChange) {
            serv.ignoreChangeFor(doc, doc.modificationStamp)
        }
        if (completion.incompleteScope) {
            serv.doNotIgnoreChangeFor(doc, doc.modificationStamp)
        }
        logEvents(events)
    }

    /**
     * Формирует события принятия подсказки [accepted].
     */
    private fun collectEvents(
        accepted: TellaVanCompletion, isPartial: Boolean,
    ): Pair<LookupPluginEvent, CompletionEvent?> {
        // The destructuring takes the first and third components of TellaVanCompletion as text and
        // weight.
        val items = model.suggestions.mapIndexed { index, (completion, _, weight) ->
            LookupPluginEvent.LookupItemInfo(
                index,
                completion,
                currentIndex == index,
                true,
                weight,
            )
        }
        val event = LookupPluginEvent(model.uuid).apply {
            type = LookupPluginEvent.LookupEventType.INLINE_SELECTED
            context = model.context
            postContext = model.postContext
            language = accepted.language.logValue
            filename = model.filename
            lookupItems = items
            userChoice = LookupPluginEvent.UserChoice.TELLAVAN
        }
        val completion = completionEventMetricService()
            .newInlineCompletionEvent(
                model,
                editor,
                currentIndex,
                accepted != currentSuggestion,
                isPartial
            )
        return Pair(event, completion)
    }

    /**
     * Отправляет событие отмены подсказки пользователем (ESC), если событие отмены еще не отправлено.
     */
    private fun onUserCancelled() {
        if (!cancelEventSent) {
            val completionEventMetricService = completionEventMetricService()
            val completion = completionEventMetricService
                .newInlineCompletionEvent(model, editor, -1, false, false)
            completion.predictionUseStatus = CompletionEvent.PredictionStatus.ESC
            completionEventMetricService.log(completion)
            cancelEventSent = true
        }
    }

    /**
     * Ensures at most one cancel or accept event is logged per instance.
     */
    private var cancelEventSent = false

    /**
     * Признак того, что каретка перемещается при принятии подсказки.
     */
    private var inAccept = false

    /**
     * Создает событие автоматической отмены, если подсказка сейчас не принимается
     * и [DocumentChangeHolder.shouldIgnoreChange] не велит игнорировать изменение.
     */
    private fun createAutoCancelEvent(): CompletionEvent? {
        if (inAccept) {
            return null
        }
        return if (!DocumentChangeHolder.getInstance().shouldIgnoreChange(
                editor.document,
                editor.document.modificationStamp
            )
        ) completionEventMetricService().newInlineCompletionEvent(model, editor, -1, false)
        else null
    }
}
