package com.syderix.sberai.service.inference

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.syderix.sberai.api.TellaVanClientService
import com.syderix.sberai.client.config.model.Configuration
import com.syderix.sberai.client.inference.model.InferenceLoadResponse
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Last model-load snapshot from the backend. Refreshes run on a pooled thread, one at a time, and
 * are announced on [InferenceLoadListener.TOPIC].
 */
@Service(Service.Level.PROJECT)
class InferenceLoadCacheService(private val project: Project) {
    @Volatile
    private var response = InferenceLoadResponse()

    @Volatile
    private var fetchedAt = 0L
    private val refreshing = AtomicBoolean(false)

    /** Load of [model] by its id; UNKNOWN when the backend reported nothing for it. */
    fun getModelLoad(model: Configuration.Model): ModelLoad =
        ModelLoad.of(response.metrics.firstOrNull { it.id == model.id }?.status)

    fun refreshIfStale() {
        if (System.currentTimeMillis() - fetchedAt > TTL_MS) refresh()
    }

    fun forceRefresh() = refresh()

    private fun refresh() {
        if (!refreshing.compareAndSet(false, true)) return
        ApplicationManager.getApplication().executeOnPooledThread {
            try {
                val fetched = runCatching { TellaVanClientService.client.inferenceLoad().fetchModelLoad() }
                    .onFailure { LOG.warn("Failed to fetch model load", it) }
                    .getOrNull() ?: return@executeOnPooledThread
                response = fetched
                fetchedAt = System.currentTimeMillis()
                if (!project.isDisposed) project.messageBus.syncPublisher(InferenceLoadListener.TOPIC).onMetricsUpdated(fetched)
            } finally {
                refreshing.set(false)
            }
        }
    }

    companion object {
        private val LOG = logger<InferenceLoadCacheService>()
        private const val TTL_MS = 60_000L
    }
}
