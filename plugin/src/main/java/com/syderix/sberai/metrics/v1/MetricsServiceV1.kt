/*
 * Gathers per-language character counts (total, pasted and AI) and reports them on a timer.
 * Callers pass deltas to add, which sums them into one Accumulator per language under a shared
 * lock. A scheduled task, started at construction, turns each changed accumulator into a
 * LanguageMetricEvent and passes it to LoggingService. Counts are running totals: sending does not
 * zero them, and only a change of day clears them and starts a new session id.
 */
package com.syderix.sberai.metrics.v1

import com.fasterxml.jackson.databind.ObjectMapper
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.concurrency.AppExecutorUtil
import com.syderix.sberai.metrics.fragments.TextFragments
import com.syderix.sberai.service.logging.LoggingService
import com.syderix.sberai.service.logging.model.event.LanguageMetricEvent
import com.syderix.sberai.service.settings.TellaVanProperties
import com.syderix.sberai.util.Language
import com.syderix.sberai.util.ObjectMapperUtils
import java.time.Instant
import java.time.LocalDate
import java.util.EnumMap
import java.util.UUID
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

@Service
class MetricsServiceV1 : Disposable {
    data class DebugSample(
        val fragment: TextFragments.Fragment<Instant>,
        val text: CharSequence,
        val levNorm: Double,
    )

    /**
     * Every access in add, sendAll and resetIfNewDay holds lock.
     */
    private val metrics: MutableMap<Language, Accumulator> = EnumMap(Language::class.java)
    private val lock = ReentrantLock()
    private val objectMapper: ObjectMapper = ObjectMapperUtils.getInstance()
    private val delaySec by lazy {
        TellaVanProperties.metricsSendInterval.toSeconds()
    }
    /**
     * The first run comes one interval after construction; each later run starts one interval
     * after the previous run ends.
     */
    private val future: ScheduledFuture<*> = AppExecutorUtil.getAppScheduledExecutorService().scheduleWithFixedDelay(
        { sendAll() }, delaySec, delaySec, TimeUnit.SECONDS
    )
    private var sessionId: UUID = UUID.randomUUID()
    private var prevDate: LocalDate = LocalDate.now()

    companion object {
        private val log = Logger.getInstance(MetricsServiceV1::class.java)
        fun getInstance(): MetricsServiceV1 = ApplicationManager.getApplication().getService(MetricsServiceV1::class.java)
    }

    fun sessionId(): UUID = sessionId

    fun add(language: Language, totalDelta: Long, pastedDelta: Long, aiDelta: Long) {
        // All-zero deltas return early, so they neither create an entry nor mark it for sending.
        if (totalDelta == 0L && pastedDelta == 0L && aiDelta == 0L) return
        lock.withLock {
            metrics.computeIfAbsent(language) { Accumulator(it) }.add(totalDelta, pastedDelta, aiDelta)
        }
    }

    private fun sendAll() {
        try {
            // Events are built under the lock but logged after it is released, so add is not
            // blocked while LoggingService runs. Example: add(l,10,0,3) then add(l,5,2,0) yields
            // one event with 15, 2, 3. If nothing is added before the next run, no event is sent
            // for l.
            val collected = lock.withLock {
                metrics.values.filter { it.changed }.map { acc ->
                    acc.markUnchanged()
                    LanguageMetricEvent(
                        acc.language.logValue,
                        acc.totalChars,
                        acc.pastedChars,
                        acc.aiChars,
                        sessionId = sessionId
                    )
                }
            }
            collected.forEach {
                if (log.isDebugEnabled) {
                    log.debug("Sending $it")
                }
                LoggingService.getInstance().log(it)
            }
            // This check runs after sending, so the old day's last totals go out under the old
            // session id before they are cleared.
            resetIfNewDay()
        } catch (_: InterruptedException) {
            // Sets the interrupt flag again after the exception is caught.
            Thread.currentThread().interrupt()
        } catch (e: Exception) {
            log.warn("Failed to collected stats!", e)
        }
    }

    private fun resetIfNewDay() {
        val wasReset = lock.withLock {
            val now = LocalDate.now()
            if (now.dayOfYear != prevDate.dayOfYear) {
                metrics.clear()
                prevDate = now
                sessionId = UUID.randomUUID()
                return@withLock true
            }
            return@withLock false
        }
        if (wasReset) {
            log.info("Metrics was reset.")
        }
    }

    override fun dispose() {
        // Passing false lets a run already in progress finish.
        future.cancel(false)
    }

    private data class Accumulator(val language: Language) {
        var totalChars: Long = 0
            private set
        var pastedChars: Long = 0
            private set
        var aiChars: Long = 0
            private set
        /**
         * add sets this and sendAll clears it; it decides whether the language is reported.
         */
        var changed: Boolean = false
            private set

        fun add(delta: Long, pastedDelta: Long, aiDelta: Long) {
            totalChars += delta
            pastedChars += pastedDelta
            aiChars += aiDelta
            changed = true
        }

        fun markUnchanged() {
            changed = false
        }
    }
}
