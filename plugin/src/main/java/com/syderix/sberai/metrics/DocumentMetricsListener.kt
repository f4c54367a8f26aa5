/*
 * Turns each document change into queued events and passes them one by one to MetricsService,
 * unless the document carries the ignore flag.
 */
package com.syderix.sberai.metrics

import com.intellij.openapi.components.service
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.syderix.sberai.service.statistics.StatisticsKey
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Listener for changes in documents, sends events to metrics collection services
 */
class DocumentMetricsListener(

) : DocumentListener {

    override fun documentChanged(event: DocumentEvent) {
        try {
            // A missing flag reads as null, which is not true, so documents without the flag are
            // processed.
            if (StatisticsKey.IGNORE_DOCUMENT.get(event.document) == true) {
                return
            }

            service<MetricsService>().apply {
                QueuedEvent.from(event).forEach { process(it) }
            }

        } catch (e: Exception) {
            // An Exception raised while building or processing events is logged and swallowed, so
            // it does not propagate out of the document change.
            logger.warn("Unable to queue document event!", e)
        }
    }

    companion object {
        private val logger: Logger = LoggerFactory.getLogger(DocumentMetricsListener::class.java)
    }
}
