package com.syderix.sberai.service.review

import com.syderix.sberai.service.logging.LoggingService
import com.syderix.sberai.service.logging.model.event.call.CodeReviewEvent
import com.syderix.sberai.util.openapi.Notifier

/**
 * Service for logging code review requests, responses, and events.
 */
class CodeReviewLoggingService(val notifier: Notifier = Notifier()) {
    /**
     * Logs a code review request.
     *
     * @param codeReviewRequest the code review request string
     */
    fun logCodeReviewRequest(codeReviewRequest: String) {
        // Request and response bodies go only to the notifier; only logCodeReviewEvent also sends
        // a record to LoggingService.
        notifier.info("CodeReviewRequest: $codeReviewRequest")
    }

    /**
     * Logs a code review response.
     *
     * @param codeReviewResponse the code review response string
     */
    fun logCodeReviewResponse(codeReviewResponse: String) {
        notifier.info("CodeReviewResponse: $codeReviewResponse")
    }

    /**
     * Logs a code review event with the given prompt and result.
     *
     * @param prompt the prompt used in the code review
     * @param result the result of the code review
     */
    fun logCodeReviewEvent(prompt: String, result: List<String>) {
        // The event keeps the prompt and every result, not just the first one turned into the
        // review.
        val codeReviewEvent = CodeReviewEvent(prompt, result)
        notifier.info("CodeReviewEvent: $codeReviewEvent")
        LoggingService.getInstance().log(codeReviewEvent)
    }
}
