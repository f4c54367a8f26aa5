package com.syderix.sberai.completion.inline

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.util.PlatformUtils
import com.intellij.util.concurrency.AppExecutorUtil
import com.syderix.sberai.completion.CompletionContext
import com.syderix.sberai.completion.lookup.CompletionResult
import com.syderix.sberai.completion.lookup.TellaVanCompletion
import com.syderix.sberai.service.generation.completion.CompletionLoggingService
import com.syderix.sberai.service.generation.completion.CompletionService
import com.syderix.sberai.service.generation.completion.infra.CompletionCachingService
import com.syderix.sberai.service.inline.InlineCompletionSnoozeService
import com.syderix.sberai.service.logging.CompletionEventMetricService
import com.syderix.sberai.service.logging.LoggingService
import com.syderix.sberai.service.logging.model.PredictionInfo
import com.syderix.sberai.service.logging.model.event.call.AsyncCompletionUsedEvent
import com.syderix.sberai.service.logging.model.event.call.CompletionCallEvent
import com.syderix.sberai.service.logging.model.event.saluteye.CompletionEvent
import com.syderix.sberai.service.settings.AppSettingsState
import com.syderix.sberai.service.settings.model.Feature
import com.syderix.sberai.util.openapi.PluginUtils
import com.syderix.sberai.service.settings.AppUrls
import java.time.Duration
import java.time.Instant
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit

/**
 * Обработчик инлайновых дополнений
 *
 * @property settings Настройки плагина
 * @property completionService Сервис для получения дополнений
 * @property loggingService Сервис логгирования
 * @property completionCachingService Сервис для кэширования дополнений
 * @property completionLoggingService Сервис логгирования дополнений
 */
class InlineCompletionHandler internal constructor(
    private val settings: AppSettingsState = AppSettingsState.getInstance(),
    private val completionService: CompletionService = CompletionService(),
    private val loggingService: LoggingService = LoggingService.getInstance(),
    private val completionCachingService: CompletionCachingService = CompletionCachingService.getInstance(),
    private val completionLoggingService: CompletionLoggingService = CompletionLoggingService(),
) {

    /**
     * Only the most recently submitted task is tracked, and it is shared by all editors using this
     * handler.
     */
    private var lastPreviewTask: Future<*>? = null

    /**
     * Запрашивает дополнение позже в указанном редакторе с заданным смещением и поисковым запросом перед отображением
     * результатов.
     *
     * @param editor          Текущий редактор кода.
     * @param offset          Смещение, с которого необходимо начать поиск дополнений.
     * @param selectedLookup  Опциональный выбранный элемент лукапа (по умолчанию null).
     * @param moreSuggestions Флаг, указывающий, нужно ли выводить дополнительные предложения (по умолчанию false).
     * @param force           Флаг принудительного запроса без учета настроек и кэша (по умолчанию false).
     */
    fun retrieveAndShowCompletionLater(
        editor: Editor,
        offset: Int,
        selectedLookup: String? = null,
        moreSuggestions: Boolean = false,
        force: Boolean = false
    ) {
        ApplicationManager.getApplication().invokeLater {
            retrieveAndShowCompletion(editor, offset, selectedLookup, moreSuggestions, force)
        }
    }

    /**
     * Запрашивает и отображает дополнения для кода в указанном редакторе.
     *
     * @param editor          Текущий редактор кода.
     * @param offset          Смещение, с которого необходимо начать поиск дополнений.
     * @param selectedLookup  Опциональный выбранный элемент лукапа (по умолчанию null).
     * @param moreSuggestions Флаг, указывающий, нужно ли выводить несколько предложений (по умолчанию false).
     * @param force           Флаг принудительного запроса без учета настроек и кэша (по умолчанию false).
     */
    fun retrieveAndShowCompletion(
        editor: Editor,
        offset: Int,
        selectedLookup: String? = null,
        moreSuggestions: Boolean = false,
        force: Boolean = false
    ) {
        // force skips both the auto-completion setting and the project snooze.
        if (!force && (!settings.autoCompletions || isSnoozedFor(editor.project))) {
            return
        }

        // The stamp is taken before the background fetch so the async event can report the
        // document state at request time.
        val modificationStamp = editor.document.modificationStamp
        // An invalid context at this offset means no request is made.
        val context = getContext(editor, offset, selectedLookup) ?: return

        // A non-null result means an existing preview was repainted for this context, so a new
        // request is made only when forced.
        val completion = CompletionPreviewProvider.repaint(editor, context, offset)
        if (completion != null && !force) return

        // In unit test mode force and moreSuggestions are not forwarded; both are passed as false.
        if (ApplicationManager.getApplication().isUnitTestMode) {
            // для юнит тестов все делаем в текущем потоке
            retrieveAndShowCompletionsInternal(context, editor, offset, modificationStamp, selectedLookup, false, false)
        } else {
            // отменяем предыдущие задачи, если они еще не были обработаны
            // т.к. список дополнений уже устарел
            lastPreviewTask?.cancel(false)
            // cancel(false) stops the previous task only if it hasn't started. A running task
            // finishes and still schedules its render.
            lastPreviewTask = AppExecutorUtil.getAppExecutorService().submit(Runnable {
                retrieveAndShowCompletionsInternal(
                    context,
                    editor,
                    offset,
                    modificationStamp,
                    selectedLookup,
                    force,
                    moreSuggestions
                )
            })
        }
    }

    /**
     * Отображает заданное дополнение в указанном редакторе на заданной позиции.
     *
     * @param editor Редактор, в котором будет выполнено дополнение.
     * @param offset Позиция, в месте, где находится курсор, для вставки дополнения.
     * @param text   Текст дополнения, который следует добавить.
     */
    fun displayCompletion(editor: Editor, offset: Int, text: String) {
        // Unlike retrieveAndShowCompletion, there is no force option. An existing preview always
        // wins.
        val context = getContext(editor, offset) ?: return
        val completion = CompletionPreviewProvider.repaint(editor, context, offset)
        if (completion != null) return

        if (ApplicationManager.getApplication().isUnitTestMode) {
            // для юнит тестов все делаем в текущем потоке
            displayCompletionInternal(editor, offset, text)
        } else {
            // отменяем предыдущие задачи, если они еще не были обработаны
            // т.к. список дополнений уже устарел
            lastPreviewTask?.cancel(false)
            lastPreviewTask = AppExecutorUtil.getAppExecutorService().submit(Runnable {
                // moreSuggestions falls back to its default of true here, so the already-displayed
                // check is bypassed when rendering.
                displayCompletionInternal(editor, offset, text)
            })
        }
    }

    /**
     * Проверяет, приостановлены ли инлайн-дополнения для заданного проекта.
     *
     * @param project Проект, для которого выполняется проверка. Если проект равен null, то функция
     *                возвращает false.
     * @return Возвращает `true`, если дополнения приостановлены для данного проекта, иначе возвращает `false`.
     */
    private fun isSnoozedFor(project: Project?): Boolean {
        // A missing project or missing service counts as not snoozed.
        return project?.service<InlineCompletionSnoozeService>()?.isSnoozed ?: false
    }

    /**
     * Вызывает внутреннее отображение дополнения текста на экране.
     *
     * @param editor          Текстовый редактор, в котором происходит вставка дополнения.
     * @param offset          Смещение, с которого начинается вставка дополнения.
     * @param text            Текст, который будет вставлен в указанное место.
     * @param moreSuggestions Флаг, указывающий на необходимость дополнительных предложений (по умолчанию true).
     */
    private fun displayCompletionInternal(editor: Editor, offset: Int, text: String, moreSuggestions: Boolean = true) {
        val begin = Instant.now()
        val uuid = UUID.randomUUID()

        // The stamp and context are read again on the worker thread, so they reflect the document
        // when this task runs.
        val modificationStamp = editor.document.modificationStamp
        val context: CompletionContext = getContext(editor, offset) ?: return

        // The given text becomes the single suggestion of the request.
        val completions = listOf(TellaVanCompletion(text, null, 1.0, 0.0, context.language, false))
        val request = InlineCompletionModel(
            uuid = uuid,
            begin = begin,
            language = context.language,
            context = context.context,
            postContext = context.postContext,
            suggestions = completions,
            filename = context.filename,
            dsImportPresent = context.dsImportPresent,
            offset = offset
        )

        logCompletionCallEvent(request)
        reRenderCompletion(editor, request, offset, modificationStamp, moreSuggestions)
    }

    /**
     * Создает контекст завершения кода в пределах текущего редактора и позиции.
     *
     * @param editor         Текущий редактор кода.
     * @param offset         Позиция курсора в редакторе.
     * @param selectedLookup Опциональный параметр для выбора конкретного результата в автодополнении.
     *
     * @return Контекст завершения кода или null, если контекст не может быть создан или его проверка не удалась.
     */
    private fun getContext(editor: Editor, offset: Int, selectedLookup: String? = null): CompletionContext? {
        // A context that fails isValid is turned into null, and callers treat null as "do
        // nothing".
        val context = CompletionContext.from(editor, offset, settings, selectedLookup)
        return context.takeIf { it.isValid() }
    }

    /**
     * Получает дополнения для текущей позиции в редакторе и отображает их.
     *
     * @param context        Текущий контекст завершения кода.
     * @param editor         Текущий редактор кода.
     * @param offset         Позиция курсора в пределах текущего редактора.
     * @param modificationStamp Метка модификации документа на момент запроса.
     * @param selectedLookup Опциональное значение выбранного элемента автодополнения.
     * @param ignoreCache    Флаг, указывающий на игнорирование кэша (по умолчанию false).
     * @param moreSuggestions Флаг, указывающий на дополнительные предложения. Если `true`, то будет выдано несколько
     *                        предложений по дополнению.
     */
    private fun retrieveAndShowCompletionsInternal(
        context: CompletionContext,
        editor: Editor,
        offset: Int,
        modificationStamp: Long,
        selectedLookup: String?,
        ignoreCache: Boolean = false,
        moreSuggestions: Boolean = false
    ) {
        // begin is taken before the fetch, so the logged totalMs includes the time spent waiting
        // for suggestions.
        val begin = Instant.now()
        val uuid = UUID.randomUUID()

        // This blocks the worker thread until suggestions arrive or the call fails.
        val result = runWithProgressAfterDelay {
            getCompletions(uuid, context, selectedLookup, ignoreCache, moreSuggestions)
        }

        val request = InlineCompletionModel(
            uuid = uuid,
            begin = begin,
            language = context.language,
            context = context.context.removeSuffix(selectedLookup ?: ""),
            postContext = context.postContext,
            suggestions = result.completions,
            filename = context.filename,
            dsImportPresent = context.dsImportPresent,
            selectedLookup = selectedLookup,
            moreSuggestions = moreSuggestions,
            cached = result.cached,
            offset = offset,
            ragStatus = result.ragStatus,
            ragSources = result.ragSources
        )

        logCompletionCallEvent(request)
        reRenderCompletion(editor, request, offset, modificationStamp, moreSuggestions)
    }

    /**
     * Перезапускает процесс рендеринга завершения кода в текущей позиции редактора.
     *
     * @param editor         Текущий редактор кода.
     * @param request        Объект-запрос на завершение кода.
     * @param offset         Позиция курсора в пределах текущего редактора.
     * @param moreSuggestions Флаг, указывающий, нужно ли добавлять дополнительные предложения к результатам завершения
     * кода.
     */
    private fun reRenderCompletion(
        editor: Editor,
        request: InlineCompletionModel,
        offset: Int,
        modificationStamp: Long,
        moreSuggestions: Boolean = false
    ) {
        // Rendering is deferred to the event thread, since this is reached from the worker thread.
        ApplicationManager.getApplication().invokeLater {
            showInlineCompletion(editor, request, offset, modificationStamp, moreSuggestions)
        }
    }

    /**
     * Проверяет, подходит ли заданное дополнение к данному документу в заданном диапазоне смещения.
     *
     * @param suggestion       Дополнение, которое будет проверено.
     * @param document         Документ, в котором находится дополнение.
     * @param offset           Начальная позиция диапазона для проверки.
     * @param newOffset        Конечная позиция диапазона для проверки.
     *
     * @return True, если начало дополнения совпадает с текстом документа в диапазоне, иначе False.
     */
    private fun checkSuggestionCompatible(
        suggestion: TellaVanCompletion,
        document: Document,
        offset: Int,
        newOffset: Int
    ): Boolean {
        // The typed text must equal the start of the suggestion. A negative diff means the caret
        // moved back, so the suggestion is rejected. A zero diff accepts the suggestion unchanged.
        val diff = newOffset - offset
        if (diff < 0) return false
        if (diff == 0) return true
        val documentText = ReadAction.compute<String, RuntimeException> {
            document.getText(TextRange(offset, newOffset))
        }
        // Example: offset 10, newOffset 13, document text "pri" and suggestion "println()".
        // take(3) gives "pri", so they match, and the caller then drops 3 characters, leaving
        // "ntln()".
        return suggestion.completion.take(diff) == documentText
    }

    /**
     * Возвращает список дополнений для данной позиции в текущем контексте.
     *
     * @param uuid           Уникальный идентификатор генерации дополнений.
     * @param context        Контекст текущего текстового документа.
     * @param selectedLookup Выбранное лукап значение, присутствующее при генерации дополнений.
     * @param ignoreCache    Флаг, указывающий на использование или игнорирование кэша.
     * @param moreSuggestions Флаг, указывающий на то, что ожидаются дополнительные варианты дополнений.
     *
     * @return Результат получения дополнений.
     */
    private fun getCompletions(
        uuid: UUID,
        context: CompletionContext,
        selectedLookup: String?,
        ignoreCache: Boolean = false,
        moreSuggestions: Boolean = false
    ): CompletionResult {
        // The cache is read even when it won't be returned, because the moreSuggestions branch
        // below merges its entries into the new result.
        val cached = completionCachingService.getCachedCompletionResponse(context)
        // A cached result is returned only if caching is enabled, the caller did not ask to ignore
        // the cache, and no extra suggestions are wanted.
        if (Feature.COMPLETION_CACHING.isEnabled() && cached != null && !ignoreCache && !moreSuggestions) {
            val completions = cached.completions.map { PredictionInfo(it.completion, it.weight) }
            completionLoggingService.logCompletionCacheUsed(uuid, context, completions.toSet())
            return cached.copy(cached = true)
        }

        // This replaces the last selectedLookup.length characters of the context with
        // selectedLookup. Example: context "abcXYZ" and lookup "xyz" give "abcxyz". If the context
        // already ends with the lookup, nothing changes.
        val contextText = context.context.dropLast(selectedLookup?.length ?: 0) + (selectedLookup ?: "")
        val newContext = context.withNewContext(contextText)
        val completionResult = completionService.getCompletions(uuid, newContext, moreSuggestions = moreSuggestions)

        // Every suggestion is prefixed with the lookup, while the request context has that suffix
        // removed. So context plus completion rebuilds the full text.
        val completions =
            completionResult.completions.map { it.copy(completion = (selectedLookup ?: "") + it.completion) }
        val filteredCompletionResult = completionResult.copy(completions = completions)

        // Cached entries come first when more suggestions are requested. New entries equal to a
        // cached one are dropped, and empty completions are removed last.
        val cachedCompletions = if (moreSuggestions) {
            cached?.completions ?: emptyList()
        } else {
            emptyList()
        }
        val completionWithCache = (cachedCompletions +
                filteredCompletionResult.completions
                    .filterNot { cachedCompletions.contains(it) })
            .filter { it.completion.isNotEmpty() }
        val finalResult = filteredCompletionResult.copy(completions = completionWithCache)
        // The merged list is written back, so repeated moreSuggestions calls keep adding to the
        // cached result for this context.
        completionCachingService.saveCompletionResponse(context, finalResult)
        return finalResult
    }

    /**
     * Отображает встроенное завершение кода в текущей позиции редактора.
     *
     * @param editor         Текущий редактор, в котором выполняется действие.
     * @param request        Объект запроса на отображение завершения.
     * @param offset         Смещение в документе на момент запроса.
     * @param modificationStamp Метка модификации документа на момент запроса.
     * @param moreSuggestions Флаг, указывающий, нужно ли предлагать дополнительные возможности завершения.
     */
    private fun showInlineCompletion(
        editor: Editor,
        request: InlineCompletionModel,
        offset: Int,
        modificationStamp: Long,
        moreSuggestions: Boolean = false
    ) {
        // Nothing is shown or logged when there are no suggestions or the editor has been closed
        // in the meantime.
        if (request.suggestions.isNotEmpty() && !editor.isDisposed) {
            // The request is skipped if a preview is already on screen, unless more suggestions
            // were asked for.
            if (!matchingSuggestionAlreadyDisplayed(editor, request) || moreSuggestions) {
                // The caret is read again on the event thread because it may have moved while the
                // request was running.
                val newOffset = editor.caretModel.offset
                val modifiedCompletionRequest =
                    modifyInlineCompletionRequest(editor, request, offset, newOffset, modificationStamp)
                // Every suggestion conflicted with what was typed after the request. The request
                // is logged as an ignored async event and nothing is shown.
                if (modifiedCompletionRequest.suggestions.isEmpty()) {
                    service<CompletionEventMetricService>().apply {
                        newInlineCompletionEvent(request, editor, -1, false).let {
                            it.predictionUseStatus = CompletionEvent.PredictionStatus.IGNORE
                            it.requestStatusFlag = CompletionEvent.RequestStatusFlag.ASYNC
                            log(it)
                        }
                    }
                    return
                }
                CompletionPreviewProvider.createInstance(editor, modifiedCompletionRequest, newOffset, moreSuggestions)
            }
        }
    }

    /**
     * Модифицирует запрос на завершение текста в редакторе на основе данного смещения и других параметров.
     *
     * @param editor         IntelliJ Editor, для которого применяется запрос.
     * @param request        Текущий запрос на завершение текста.
     * @param offset         Начальная позиция курсора (offset).
     * @param newOffset      Текущая позиция курсора (offset).
     * @param modificationStamp Метка модификации документа на момент запроса.
     *
     * @return Измененный запрос на завершение текста, учитывающий разницу между начальной и новой позициями курсора.
     */
    private fun modifyInlineCompletionRequest(
        editor: Editor,
        request: InlineCompletionModel,
        offset: Int,
        newOffset: Int,
        modificationStamp: Long
    ): InlineCompletionModel {
        val newModificationStamp = editor.document.modificationStamp
        // Suggestions are shifted only when async completions are enabled and the caret has moved.
        // Otherwise the request is shown as fetched. The new stamp is only logged, never compared.
        if (AppSettingsState.getInstance().asyncCompletions && offset != newOffset) {
            val newSuggestions = request.suggestions
                .filter { checkSuggestionCompatible(it, editor.document, offset, newOffset) }
                .map { it.copy(completion = it.completion.drop(newOffset - offset)) }
            val newContext: CompletionContext =
                getContext(editor, newOffset, null) ?: return request.copy(suggestions = emptyList())
            val modifiedRequest = request.copy(
                context = newContext.context,
                postContext = newContext.postContext,
                suggestions = newSuggestions,
                async = true,
                offset = newOffset
            )
            // Logged as a set, so identical completion and weight pairs are reported once.
            val completions = newSuggestions.map { PredictionInfo(it.completion, it.weight) }.toSet()
            logAsyncCompletionUsedEvent(
                modifiedRequest,
                completions,
                offset,
                newOffset,
                modificationStamp,
                newModificationStamp
            )
            return modifiedRequest
        } else {
            return request
        }
    }

    /**
     * Проверяет, отображено ли уже совпадающее предложение для данной записи.
     *
     * @param editor   Текущий редактор кода.
     * @param request  Объект запроса инлайн-дополнения.
     *
     * @return `true`, если совпадающее предложение уже отображено, иначе `false`.
     */
    private fun matchingSuggestionAlreadyDisplayed(editor: Editor, request: InlineCompletionModel): Boolean {
        logger.debug("Ignoring async completion: matching suggestion is already displayed")
        // True only when a preview currently displays a completion and the request carries no
        // selected lookup.
        return CompletionPreviewProvider.getInstance(editor)
            ?.displayedCompletion
            ?.takeIf { request.selectedLookup == null } != null
    }

    /**
     * Выполняет запрос в текущем потоке и показывает индикатор прогресса, если результат не был получен за указанное
     * время.
     *
     * @param delay  Время задержки в миллисекундах (по умолчанию 200).
     * @param callable  Запрашиваемый метод.
     *
     * @return Результат выполнения запроса.
     */
    private fun <T> runWithProgressAfterDelay(delay: Long = 200, callable: Callable<T>): T {
        // The callable runs on the calling thread. The progress indicator appears only if the
        // result is still missing after the delay. Example: a reply in 150 ms with the default 200
        // ms shows no indicator.
        val futureResult = CompletableFuture<T>()
        val progressRunnable = Runnable {
            if (!futureResult.isDone) {
                val project = PluginUtils.project
                SuggestingTask(futureResult, project).queue()
            }
        }
        // The scheduled check is never cancelled. It just finds the future done and does nothing.
        AppExecutorUtil.getAppScheduledExecutorService()
            .schedule(progressRunnable, delay, TimeUnit.MILLISECONDS)
        try {
            futureResult.complete(callable.call())
        } catch (throwable: Throwable) {
            // The failure is stored so the progress task stops waiting. get() below then rethrows
            // it wrapped in ExecutionException.
            futureResult.completeExceptionally(throwable)
        }
        return futureResult.get()
    }

    /**
     * Логгирует событие вызова инлайнового дополнения с подробной информацией о запросе.
     *
     * @param request  Объект запроса, содержащий данные о событии.
     */
    private fun logCompletionCallEvent(request: InlineCompletionModel) {
        CompletionCallEvent(request.uuid)
            .apply {
                this.type = CompletionCallEvent.CompletionCallEventType.INLINE
                this.autoCompletion = false
                // Measured from request start to logging, before the preview is actually rendered.
                this.totalMs = Duration.between(request.begin, Instant.now()).toMillis()
                this.language = request.language.logValue
                this.filename = request.filename
                this.url = AppUrls.urls.model
                this.timeout = settings.timeout.toInt()
                this.useDSModelForPython = false
                this.autoSwitchToDSModel = false
                this.showAutoSwitchToDSModelNotification =
                    PlatformUtils.isPyCharm() && settings.showAutoSwitchToDSModelNotification
                // dsImportPresent may be null, and null is logged as false.
                this.fileContainsDSImports = request.dsImportPresent == true
                this.maxSuggestions = settings.maxSuggestions
                this.maxTokens = settings.maxTokens
                this.inlineColorRGB = settings.inlineColorRGB
            }
            .let(loggingService::log)
    }

    /**
     * Логгирует событие об использовании асинхронного завершения кода.
     *
     * @param request  Объект запроса на встроенное завершение кода.
     * @param updateCompletion  Набор обновлённых дополнений.
     * @param asyncOffset  Смещение на момент запроса.
     * @param offset  Текущее смещение курсора.
     * @param asyncModificationStamp Метка модификации документа на момент запроса.
     * @param modificationStamp Текущая метка модификации документа.
     */
    private fun logAsyncCompletionUsedEvent(
        request: InlineCompletionModel,
        updateCompletion: Set<PredictionInfo>,
        asyncOffset: Int,
        offset: Int,
        asyncModificationStamp: Long,
        modificationStamp: Long
    ) {
        val event = AsyncCompletionUsedEvent(
            context = request.context,
            postContext = request.postContext,
            language = request.language.logValue ?: "",
            predictions = updateCompletion,
            oldOffset = asyncOffset,
            newOffset = offset,
            oldModificationStamp = asyncModificationStamp,
            newModificationStamp = modificationStamp
        )
        LoggingService.getInstance().log(event)
    }

    companion object {
        private val logger = Logger.getInstance(InlineCompletionHandler::class.java)
        /**
         * Created on first access. All callers of INSTANCE share one handler and therefore one
         * lastPreviewTask.
         */
        val INSTANCE: InlineCompletionHandler by lazy { InlineCompletionHandler() }
    }
}
