// Counts typed characters per language from queued document events and logs them as LanguageMetricEvent.
package com.syderix.sberai.metrics

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.util.concurrency.AppExecutorUtil
import com.syderix.sberai.service.logging.LoggingService
import com.syderix.sberai.service.settings.TellaVanProperties
import com.syderix.sberai.util.Language
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

@Service
class MetricsService : Disposable {
    private val sessionId: UUID = UUID.randomUUID()
    private val metrics = ConcurrentHashMap<Language, LanguageMetrics>()
    private val future = TellaVanProperties.metricsSendInterval.toSeconds().let {
        AppExecutorUtil.getAppScheduledExecutorService().scheduleWithFixedDelay({ sendAll() }, it, it, TimeUnit.SECONDS)
    }

    fun process(event: QueuedEvent) {
        val file = FileDocumentManager.getInstance().getFile(event.document) ?: return
        val language = Language.fromVirtualFile(file).takeIf { it != Language.UNKNOWN } ?: return
        metrics.computeIfAbsent(language) { LanguageMetrics() }.process(event, file)
    }

    fun sendAll() = metrics.forEach { (language, m) -> m.emit(language, sessionId)?.let { LoggingService.getInstance().log(it) } }

    override fun dispose() {
        future.cancel(false)
    }
}
