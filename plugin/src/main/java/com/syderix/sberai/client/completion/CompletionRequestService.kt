package com.syderix.sberai.client.completion

import com.syderix.sberai.client.completion.model.CompletionRequest
import com.syderix.sberai.client.completion.model.CompletionResponse

/** Inline code completion. */
interface CompletionRequestService {
    /**
     * Sends [request] for code in [language]; [service] names the caller in telemetry, the plug-in
     * name when null.
     */
    fun send(request: CompletionRequest, language: String, service: String? = null): CompletionResponse
}
