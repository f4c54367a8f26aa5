/*
 * Collects chat usage counts in one shared map and turns them into a metric event on a fixed
 * schedule. Callers use increment to add to a counter. Every 30 seconds a background task maps any
 * non-zero totals into a ChatCallEvent, clears the map and passes the event to LoggingService. The
 * increment methods and the flush are all synchronized on this object, so counts cannot be added
 * while a flush is running. dispose stops the schedule.
 */
package com.syderix.sberai.service.logging.session

import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.concurrency.AppExecutorUtil
import com.syderix.sberai.service.logging.LoggingService
import java.util.HashMap
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

object ChatCallEventService : Disposable {
    private val mapper = ChatCallEventMapper()
    /**
     * Read and written only inside methods synchronized on this object.
     */
    private var counters = HashMap<ChatCallEventEnum, Int>()
    private val future: ScheduledFuture<*>

    @Synchronized
    private fun processEvent() {
        try {
            // Skips the flush when the map is empty or every count is zero, so no event is logged
            // then.
            if (!counters.values.any { it > 0 }) {
                return
            }
            val chatCallEvent = mapper.toChatCallEventMetric(counters)
            // Cleared after mapping, so the event keeps these totals and the next interval starts
            // from absent keys.
            counters.clear()
            LoggingService.getInstance().log(chatCallEvent)
        } catch (t: Throwable) {
            // Catching everything keeps the periodic task alive, because a task that throws under
            // scheduleWithFixedDelay is not run again.
            Logger.getInstance(this.javaClass).warn("Failed to process event", t)
        }
    }

    @Synchronized
    fun increment(event: ChatCallEventEnum) = increment(event, 1)

    @Synchronized
    fun increment(event: ChatCallEventEnum, count: Int) {
        // A new key starts at count, and an existing key is summed: 2 followed by increment(e, 3)
        // gives 5.
        counters.compute(event) { _: ChatCallEventEnum, v: Int? ->
            if (v == null) {
                count
            } else {
                v + count
            }
        }
    }

    enum class ChatCallEventEnum {
        REQUEST_QUANTITY, RESPONSE_QUANTITY, ANALYZED_RESPONSE_QUANTITY, LIKE_QUANTITY, DISLIKE_QUANTITY, COPY_QUANTITY, COPY_CHARS, COPY_LINES, INSERT_QUANTITY, NEW_FILE_QUANTITY, COMMAND_QUANTITY, CODE_SNIPPET
    }

    init {
        val appScheduledExecutorService = AppExecutorUtil.getAppScheduledExecutorService()
        // The first flush runs 30 s after the object is initialized, and each later flush starts
        // 30 s after the previous one ends.
        future = appScheduledExecutorService.scheduleWithFixedDelay(
            this::processEvent,
            30, 30, TimeUnit.SECONDS
        )
    }

    override fun dispose() {
        // false lets a flush that is already running finish rather than interrupting it.
        future.cancel(false)
    }
}
