/*
 * Assembles the backend client. One HTTP client and one auth service are created first and passed
 * into every service that needs them. The auth service, telemetry logger and configuration service
 * are built together with the client; the others are built on the first call of their accessor.
 * Closing stops the undecorated logger and then releases the shared HTTP client.
 */
package com.syderix.sberai.client.impl

import com.syderix.sberai.client.ClientEventHandler
import com.syderix.sberai.client.TellaVanClient
import com.syderix.sberai.client.apache.httpclient.HttpClient
import com.syderix.sberai.client.auth.v2.AuthServiceV2Impl
import com.syderix.sberai.client.chat.ChatServiceImpl
import com.syderix.sberai.client.completion.v2.CompletionRequestServiceV2Impl
import com.syderix.sberai.client.config.v2.ConfigurationServiceV2Impl
import com.syderix.sberai.client.embeddings.EmbeddingsServiceImpl
import com.syderix.sberai.client.inference.InferenceLoadServiceImpl
import com.syderix.sberai.client.limits.UserLimitsServiceImpl
import com.syderix.sberai.client.logging.LoggerService
import com.syderix.sberai.client.logging.LoggerServiceImpl
import com.syderix.sberai.client.logging.Notifier
import com.syderix.sberai.client.reranker.RerankerServiceImpl
import com.syderix.sberai.client.testsuite.impl.TestGenClientImpl
import com.syderix.sberai.client.web.WebFetchServiceImpl

/**
 * Builds a client over [configuration]. Events are logged before they reach [eventHandler]; the
 * telemetry logger is passed through [loggerDecorator] before any service uses it.
 */
fun createTellaVanClient(
    configuration: ClientConfigurationProvider,
    notifier: Notifier = LoggingNotifier,
    eventHandler: ClientEventHandler? = null,
    loggerDecorator: (LoggerService) -> LoggerService = { it },
): TellaVanClient = TellaVanClientImpl(configuration, notifier, LoggingClientEventHandler(eventHandler), loggerDecorator)

/**
 * Connection properties are read once, so a changed timeout or proxy needs a new client.
 */
private class TellaVanClientImpl(
    configuration: ClientConfigurationProvider,
    notifier: Notifier,
    eventHandler: ClientEventHandler,
    loggerDecorator: (LoggerService) -> LoggerService,
) : TellaVanClient {
    // Created first because every service below takes it.
    private val httpClient = HttpClient(configuration.connectionProperties)
    private val auth = AuthServiceV2Impl(configuration, eventHandler, httpClient)
    // Telemetry goes out with an empty token rather than not at all when none can be had.
    private val loggerImpl = LoggerServiceImpl(configuration, httpClient) { runCatching { auth.getAccessToken() }.getOrNull() }
    // Services get the decorated logger, but loggerImpl is kept so close reaches the real worker
    // whatever the decorator returns.
    private val logger = loggerDecorator(loggerImpl)
    private val configurationService = ConfigurationServiceV2Impl(configuration, auth, httpClient)
    // Each lazy service is created on the first call of its accessor and then reused; Kotlin's
    // default lazy is synchronized, so concurrent first calls still build one instance.
    private val chat by lazy { ChatServiceImpl(configuration, auth, httpClient) }
    // Completion is the only service given the notifier and the telemetry logger.
    private val completion by lazy { CompletionRequestServiceV2Impl(configuration, httpClient, auth, notifier, logger) }
    private val embeddings by lazy { EmbeddingsServiceImpl(configuration, auth, httpClient) }
    private val reranker by lazy { RerankerServiceImpl(configuration, auth, httpClient) }
    private val testGen by lazy { TestGenClientImpl(configuration, auth, httpClient) }
    private val limits by lazy { UserLimitsServiceImpl(configuration, auth, httpClient) }
    // This service and webFetch are not given the auth service.
    private val inferenceLoad by lazy { InferenceLoadServiceImpl(configuration, httpClient) }
    private val webFetch by lazy { WebFetchServiceImpl(httpClient) }

    override fun configuration() = configurationService
    override fun auth() = auth
    override fun chat() = chat
    override fun completion() = completion
    override fun embeddings() = embeddings
    override fun reranker() = reranker
    override fun testGenClient() = testGen
    override fun limits() = limits
    override fun inferenceLoad() = inferenceLoad
    override fun logger() = logger
    override fun webFetch() = webFetch

    // The logger is closed before the shared pool it sends through, and events still queued in it
    // are dropped at this point.
    override fun close() {
        loggerImpl.close()
        httpClient.close()
    }
}
