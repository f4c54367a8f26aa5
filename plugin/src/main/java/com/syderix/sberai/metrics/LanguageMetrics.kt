/*
 * Counts inserted characters by source and turns the growth since the last emit into a metric
 * event. process adds the length growth of each qualifying event to the counter for its source.
 * emit subtracts the snapshot taken at the last successful emit, then moves that snapshot up to
 * the current counters.
 */
package com.syderix.sberai.metrics

import com.intellij.openapi.vfs.VirtualFile
import com.syderix.sberai.service.logging.model.event.LanguageMetricEvent
import com.syderix.sberai.service.statistics.CharSource
import com.syderix.sberai.util.Language
import java.util.UUID
import kotlin.math.max
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class LanguageMetrics(
    @Volatile private
    var counters: Counters = Counters.EMPTY,
) {
    @Volatile
    private var previous = Counters.EMPTY

    fun process(event: QueuedEvent, file: VirtualFile) {
        // Only net growth counts: replacing 3 characters with 5 adds 2, while a deletion gives 0
        // and is skipped below.
        val delta = max(0, event.newLength - event.oldLength)

        // Bulk updates and changes to documents not open in an editor are not counted.
        if (delta <= 0 || event.bulkUpdate || !event.inEditor) {
            logger.debug("Skipping event counting: {}", event)
            return
        }

        val oldCounters = counters

        // Counters is immutable, so each event installs a new copy with one field raised by delta.
        counters = when (event.source) {
            CharSource.KEYBOARD -> {
                counters.copy(keyboard = counters.keyboard + delta)
            }

            CharSource.GIGA_CODE -> {
                counters.copy(tellaVan = counters.tellaVan + delta)
            }

            CharSource.PASTED -> {
                counters.copy(pasted = counters.pasted + delta)
            }

            CharSource.IDE -> {
                counters.copy(ide = counters.ide + delta)
            }
        }

        logger.debug("Got {}, counters before={}, after={}", event, oldCounters, counters)
    }

    fun emit(language: Language, sessionId: UUID): LanguageMetricEvent? {
        // With counters {keyboard=10, pasted=4} and previous {keyboard=7, pasted=4}, diff is
        // {keyboard=3}, so the event reports total 3 and keyboard 3, and previous becomes the
        // current counters.
        val diff = counters.minus(previous)
        if (diff.isNotEmpty()) {
            previous = counters
            return LanguageMetricEvent(
                language.logValue,
                diff.getTotal().toLong(),
                diff.pasted.toLong(),
                diff.tellaVan.toLong(),
                diff.keyboard.toLong(),
                diff.ide.toLong(),
                false,
                sessionId,
                METRIC_VERSION
            )
        } else {
            // Nothing new has been counted since the last emit, so no event is made and previous
            // is left as it is.
            return null
        }
    }

    companion object {
        const val METRIC_VERSION = 302

        private val logger: Logger = LoggerFactory.getLogger(LanguageMetrics::class.java)
    }
}
