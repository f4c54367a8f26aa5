/*
 * Times completion calls and turns them into logging events. withLoggingContext runs the supplied
 * request, measures wall-clock time around it, converts the model's second-based timings to
 * milliseconds, and logs a ModelCallEvent with the predictions. It then returns the response with
 * the measured time. The remaining methods write request and response text through the notifier,
 * or log a cache-hit event carrying the current cache size.
 */
package com.syderix.sberai.service.generation.completion

import com.syderix.sberai.completion.CompletionContext
import com.syderix.sberai.service.generation.completion.infra.CompletionCachingService
import com.syderix.sberai.service.generation.completion.model.CompletionResponse
import com.syderix.sberai.service.logging.LoggingService
import com.syderix.sberai.service.logging.model.PredictionInfo
import com.syderix.sberai.service.logging.model.event.CompletionCacheUsedEvent
import com.syderix.sberai.service.logging.model.event.call.ModelCallEvent
import com.syderix.sberai.util.openapi.Notifier
import java.time.Duration
import java.time.Instant
import java.util.UUID
import java.util.concurrent.Callable
import kotlin.math.roundToLong

class CompletionLoggingService(
    val notifier: Notifier = Notifier()
) {

    /**
     * The model reports totalTime and time in seconds, and they are scaled and rounded, so 0.0126
     * becomes 12.6 and then 13 ms. generationTimeMs is the locally measured wall-clock time, which
     * may differ from the model's own figures. If the callable throws, nothing is logged and the
     * exception propagates unchanged.
     */
    fun withLoggingContext(
        uuid: UUID,
        context: CompletionContext,
        completionRequest: Callable<CompletionResponse>
    ): Pair<CompletionResponse, Long> {
        // Время отправки запроса в модель.
        val started = Instant.now()

        // Получаем предсказания генерации.
        val generationModelResponse = completionRequest.call()

        // -----=Логируем-модельный-запрос=----------------------------------------------------------------------------//
        // Получаем замер времени генерации.
        val generationTimeMs = Duration.between(started, Instant.now()).toMillis()
        // Получаем время отработки модели.
        val modelTimeMs = (generationModelResponse.totalTime * 1000).roundToLong()
        // Получаем время инференса.
        val inferenceTimeMs = (generationModelResponse.time * 1000).roundToLong()
        // Логируем.
        logModelCall(
            uuid,
            generationTimeMs,
            modelTimeMs,
            inferenceTimeMs,
            context,
            getPredictions(generationModelResponse),
            generationModelResponse.nodeType
        )

        // Возвращаем предикты и время генерации.
        return Pair(generationModelResponse, generationTimeMs)
    }

    fun logCompletionRequest(completionRequest: String) {
        notifier.info("CompletionRequest: $completionRequest")
    }

    fun logCompletionResponse(completionResponse: String) {
        notifier.info("CompletionResponse: $completionResponse")
    }

    /**
     * The cache size is read at the moment of logging, not when the cached predictions were
     * stored.
     */
    fun logCompletionCacheUsed(uuid: UUID, context: CompletionContext, predictions: Set<PredictionInfo>) {
        val completionCacheUsedEvent = CompletionCacheUsedEvent(
            uuid,
            context.context,
            context.postContext,
            context.language.logValue,
            predictions,
            CompletionCachingService.getInstance().cacheSize
        )
        LoggingService.instance.log(completionCacheUsedEvent)
    }

    /**
     * The literal "common" and true are passed here as they are in the request built by
     * CompletionRequestService. The caret line, column and offset are taken from the context, and
     * the AST node type comes from the response.
     */
    private fun logModelCall(
        uuid: UUID,
        generationTimeMs: Long,
        modelTimeMs: Long,
        inferenceTimeMs: Long,
        context: CompletionContext,
        predictions: Set<PredictionInfo>,
        astNodeType: Int,
    ) {
        val loggingService = LoggingService.instance
        val event = ModelCallEvent(
            uuid,
            generationTimeMs,
            modelTimeMs,
            inferenceTimeMs,
            context.context,
            context.postContext,
            context.language.logValue,
            predictions,
            "common",
            true,
            context.offset,
            context.caretPosition.line,
            context.caretPosition.column,
            astNodeType,
        )
        loggingService.log(event)
    }


    /**
     * Each prediction keeps only its text and probability, and the result is a Set, so entries
     * that PredictionInfo treats as equal are logged once.
     */
    private fun getPredictions(completionResponse: CompletionResponse) =
        completionResponse.predictions.map {
            PredictionInfo(
                it.str,
                it.probability,
            )
        }.toSet()

}
