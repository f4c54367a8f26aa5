package com.syderix.sberai.client

import com.syderix.sberai.client.auth.AuthService
import com.syderix.sberai.client.chat.ChatService
import com.syderix.sberai.client.completion.CompletionRequestService
import com.syderix.sberai.client.config.ConfigurationService
import com.syderix.sberai.client.embeddings.EmbeddingsService
import com.syderix.sberai.client.inference.InferenceLoadService
import com.syderix.sberai.client.limits.UserLimitsService
import com.syderix.sberai.client.logging.LoggerService
import com.syderix.sberai.client.reranker.RerankerService
import com.syderix.sberai.client.testsuite.TestGenClient
import com.syderix.sberai.client.web.WebFetchService
import java.io.Closeable

/**
 * The backend client: one service per endpoint group, all sharing one HTTP connection pool. Close
 * it to stop its telemetry worker and release the pool.
 */
interface TellaVanClient : Closeable {
    fun configuration(): ConfigurationService
    fun auth(): AuthService
    fun chat(): ChatService
    fun completion(): CompletionRequestService
    fun embeddings(): EmbeddingsService
    fun reranker(): RerankerService
    fun testGenClient(): TestGenClient
    fun limits(): UserLimitsService
    fun inferenceLoad(): InferenceLoadService
    fun logger(): LoggerService
    fun webFetch(): WebFetchService
}
