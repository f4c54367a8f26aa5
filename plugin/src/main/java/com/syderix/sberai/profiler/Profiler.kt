/*
 * Runs on its own thread and, at each poll interval, logs a text report of live threads whose
 * stack holds a frame from a class accepted by the predicate; it can also send those threads as a
 * ProfilerEvent through LoggingService. run() waits out the interval in short sleeps, calls
 * report(), then records the current time in prevNanos. report() reads all thread info and cuts
 * each matching stack at the matching frame. It gets per-thread CPU usage from collectCpuTime,
 * which keeps CPU-time baselines in threadMap. At the end of each report, entries for threads that
 * no longer exist are removed from the map.
 */
package com.syderix.sberai.profiler

import com.intellij.openapi.diagnostic.Logger
import com.syderix.sberai.service.logging.LoggingService
import com.syderix.sberai.service.logging.model.event.ProfilerEvent
import com.syderix.sberai.util.extention.printContentionTo
import com.syderix.sberai.util.extention.printHeaderTo
import com.syderix.sberai.util.extention.printLocksTo
import com.syderix.sberai.util.extention.printStackTraceTo
import com.syderix.sberai.util.extention.toProfiledStackElements

import java.lang.management.ThreadInfo
import java.lang.management.ThreadMXBean
import java.util.function.Predicate

/**
 * Periodically logs threads whose stack matches the class name predicate, with their CPU usage.
 */
class Profiler(
    private val bean: ThreadMXBean,
    private val pollIntervalMs: Long,
    private val classNamePredicate: Predicate<String>,
    private val cpuUsageThreshold: Float,
    private val sendingEnabled: Boolean
) : Runnable {

    private val logger = Logger.getInstance(this::class.java)

    /**
     * Stays 0 until the first report ends. The large elapsed time this gives that report does not
     * matter, because every delta is 0 while the baselines are first stored.
     */
    private var prevNanos: Long = 0L
    /**
     * Thread id mapped to the last recorded CPU time in nanoseconds. It only moves forward, when a
     * thread's CPU time has grown.
     */
    private val threadMap = mutableMapOf<Long, Long>()

    override fun run() {
        var t = System.currentTimeMillis()
        while (!Thread.currentThread().isInterrupted) {
            try {
                val now = System.currentTimeMillis()
                // The interval is waited out in SLEEP_MS steps, so a report can start up to about
                // 10 ms late.
                if (now - t < pollIntervalMs) {
                    Thread.sleep(SLEEP_MS)
                    continue
                }
                t = now
                report()
                // setting prevNanos AFTER report():
                prevNanos = System.nanoTime()
            } catch (ex: InterruptedException) {
                logger.info("Thread is interrupted.")
                // Restores the interrupt flag so that the while condition ends the loop.
                Thread.currentThread().interrupt()
            } catch (ex: Exception) {
                // Any other failure is logged and polling goes on. prevNanos is not updated, so
                // the next report's time delta spans both intervals.
                logger.warn("Unhandled exception!", ex)
            }
        }
        logger.info("Leaving profiler thread.")
    }

    /**
     * Returns last index in stack that matched with predicate or (-1).
     */
    private fun Array<StackTraceElement>.indexOfLastElement(predicate: Predicate<String>): Int {
        // Scanning from the end finds the matching frame nearest the bottom of the stack, which is
        // the outermost matching caller.
        for (i in size - 1 downTo 0) {
            if (predicate.test(this[i].className))
                return i
        }
        return -1
    }

    private fun timePassed(): Long = System.nanoTime() - prevNanos

    private fun report() {
        val ids = bean.allThreadIds
        val threadInfo =
            bean.getThreadInfo(ids, bean.isObjectMonitorUsageSupported, bean.isSynchronizerUsageSupported, MAX_STACK_TRACE_DEPTH)
        val showContention = bean.isThreadContentionMonitoringSupported && bean.isThreadContentionMonitoringEnabled
        val showCpuTime = bean.isThreadCpuTimeSupported && bean.isThreadCpuTimeEnabled
        val sb = StringBuilder()
        val threads = mutableListOf<ProfilerEvent.Companion.ProfiledThread>()
        val timePassed = timePassed()
        for (info in threadInfo) {
            // Null entries come from threads that ended between the id query and the info query.
            if (info == null || Thread.State.TERMINATED == info.threadState)
                continue

            val stackTrace: Array<StackTraceElement> = info.stackTrace
            val index = stackTrace.indexOfLastElement(classNamePredicate)
            if (index < 0) {
                // Keeps the CPU baseline current while the thread does not match.
                if (showCpuTime) collectCpuTime(info, showCpuTime, timePassed)
                continue
            }

            val (cpuTime, cpuTimeDelta, cpuUsage) = collectCpuTime(info, showCpuTime, timePassed)
            // The usage threshold applies only when CPU time is available. Otherwise every
            // matching thread is reported.
            if (showCpuTime && cpuUsage < cpuUsageThreshold)
                continue

            if (showCpuTime && sendingEnabled) {
                threads.add(
                    ProfilerEvent.Companion.ProfiledThread(
                        name = info.threadName,
                        state = info.threadState.name,
                        lockName = info.lockName,
                        lockOwnerName = info.lockOwnerName,
                        lockInfo = info.lockInfo?.toString(),
                        cpuTimeDelta = cpuTimeDelta,
                        cpuUsage = cpuUsage,
                        stackTrace = info.toProfiledStackElements(index)
                    )
                )

            }

            info.printHeaderTo(sb)
            sb.append('\n')
            info.printStackTraceTo(index, sb)
            info.printLocksTo(sb)
            if (showContention) {
                info.printContentionTo(sb)
            }
            if (showCpuTime) {
                // Nanoseconds are shown as whole milliseconds by integer division, for example
                // 2_499_999_999 ns gives 2499 ms.
                sb.append('\n')
                    .append("\tcpu: ").append(cpuTime / MILLION).append(" ms, ")
                    .append("user: ").append(bean.getThreadUserTime(info.threadId) / MILLION).append(" ms, ")
                    .append("delta: ").append(cpuTimeDelta / MILLION).append(" ms, ")
                    .append("usage: ").append(String.format("%.2f", cpuUsage)).append("%.")
            }
            sb.append("\n\ttime delta: ").append(timePassed / MILLION).append(" ms.\n\n")
        }

        if (sb.isNotEmpty()) {
            logger.info("Report:\n$sb")
        }

        if (sendingEnabled && threads.isNotEmpty()) {
            val loggingService = LoggingService.getInstance()
            loggingService.log(ProfilerEvent(threads = threads, timePassed = timePassed))
        }

        // clear map:
        val toRemove = threadMap.keys.toMutableSet()
        // Removes baselines for thread ids the bean no longer lists, so threadMap does not keep
        // ids of dead threads.
        toRemove.removeAll(bean.allThreadIds.toSet())
        if (toRemove.isNotEmpty() && threadMap.keys.removeAll(toRemove)) {
            logger.info("Removed ${toRemove.size} obsolete key(s)")
        }
    }

    private fun collectCpuTime(info: ThreadInfo, showCpuTime: Boolean, timePassed: Long): CpuTime {
        val id = info.threadId
        val cpuTime = if (showCpuTime) {
            bean.getThreadCpuTime(id)
        } else 0L

        val cpuTimeDelta = if (showCpuTime) {
            // The first time a thread is seen, its current value becomes the baseline, so its
            // delta is 0. A value lower than the stored one, such as -1 from a thread that has
            // ended, gives a negative delta and leaves the baseline unchanged.
            val prevCpuTime = threadMap.getOrPut(id) { cpuTime }
            val diff = cpuTime - prevCpuTime
            if (diff > 0L) {
                threadMap[id] = cpuTime
            }
            diff
        } else 0L

        // Usage is the CPU delta as a percentage of wall time since the last report. For example,
        // 50_000_000 ns over 1_000_000_000 ns gives 5.0.
        val cpuUsage = if (cpuTimeDelta > 0L) {
            (100f * cpuTimeDelta) / timePassed
        } else 0f
        return CpuTime(cpuTime, cpuTimeDelta, cpuUsage)
    }

    companion object {
        const val SLEEP_MS = 10L
        const val MAX_STACK_TRACE_DEPTH = 200
        const val MILLION = 1_000_000L

        /**
         * Holds collectCpuTime's result in nanoseconds, with usage as a percentage; all three
         * values are 0 when CPU time is not shown.
         */
        data class CpuTime(val cpuTime: Long, val cpuTimeDelta: Long, val cpuUsage: Float)
    }
}
