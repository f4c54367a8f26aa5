// Stand-in for the IntelliJ Platform: shared daemon thread pools; "EDT" executors run on the Swing thread.
package com.intellij.util.concurrency

import java.util.concurrent.AbstractExecutorService
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicInteger
import javax.swing.SwingUtilities

object AppExecutorUtil {
    private fun factory(name: String): java.util.concurrent.ThreadFactory {
        val n = AtomicInteger()
        return java.util.concurrent.ThreadFactory { r -> Thread(r, "$name ${n.incrementAndGet()}").apply { isDaemon = true } }
    }

    private val app: ThreadPoolExecutor by lazy { Executors.newCachedThreadPool(factory("ApplicationImpl pooled thread")) as ThreadPoolExecutor }

    /** Whether the application pool runs or holds a task (see `Observation`). */
    internal val isBusy: Boolean get() = app.activeCount > 0 || app.queue.isNotEmpty()
    private val scheduled: ScheduledExecutorService by lazy {
        ScheduledThreadPoolExecutor(2, factory("AppScheduledExecutorService")).apply { removeOnCancelPolicy = true }
    }

    @JvmStatic fun getAppExecutorService(): ExecutorService = app
    @JvmStatic fun getAppScheduledExecutorService(): ScheduledExecutorService = scheduled

    /**
     * The platform runs a bounded executor's tasks on the shared application pool, at most
     * maxThreads at once. This stub gives each one its own daemon threads, so isBusy does not
     * count their tasks.
     */
    @JvmStatic
    fun createBoundedApplicationPoolExecutor(name: String, maxThreads: Int): ExecutorService =
        ThreadPoolExecutor(maxThreads, maxThreads, 30, TimeUnit.SECONDS, LinkedBlockingQueue(), factory(name)).apply { allowCoreThreadTimeOut(true) }

    @JvmStatic
    fun createBoundedScheduledExecutorService(name: String, maxThreads: Int): ScheduledExecutorService =
        ScheduledThreadPoolExecutor(maxThreads, factory(name)).apply { removeOnCancelPolicy = true }
}

/** Schedules on a timer thread and runs each task on the Swing thread. */
open class EdtScheduledExecutorService private constructor() : AbstractExecutorService(), ScheduledExecutorService {
    private val timer = ScheduledThreadPoolExecutor(1) { r -> Thread(r, "EDT scheduler").apply { isDaemon = true } }.apply { removeOnCancelPolicy = true }

    private fun edt(r: Runnable) = Runnable { SwingUtilities.invokeAndWait(r) }

    override fun execute(command: Runnable) = SwingUtilities.invokeLater(command)
    override fun schedule(command: Runnable, delay: Long, unit: TimeUnit): ScheduledFuture<*> = timer.schedule(edt(command), delay, unit)
    override fun <V> schedule(callable: java.util.concurrent.Callable<V>, delay: Long, unit: TimeUnit): ScheduledFuture<V> = timer.schedule(java.util.concurrent.Callable {
        var result: Result<V>? = null
        SwingUtilities.invokeAndWait { result = runCatching { callable.call() } }
        result!!.getOrThrow()
    }, delay, unit)
    override fun scheduleAtFixedRate(command: Runnable, initialDelay: Long, period: Long, unit: TimeUnit): ScheduledFuture<*> =
        timer.scheduleAtFixedRate(edt(command), initialDelay, period, unit)
    override fun scheduleWithFixedDelay(command: Runnable, initialDelay: Long, delay: Long, unit: TimeUnit): ScheduledFuture<*> =
        timer.scheduleWithFixedDelay(edt(command), initialDelay, delay, unit)
    override fun shutdown() {}
    override fun shutdownNow(): MutableList<Runnable> = mutableListOf()
    override fun isShutdown() = false
    override fun isTerminated() = false
    override fun awaitTermination(timeout: Long, unit: TimeUnit) = false

    companion object {
        private val instance = EdtScheduledExecutorService()
        @JvmStatic fun getInstance(): EdtScheduledExecutorService = instance
    }
}

object EdtExecutorService {
    @JvmStatic fun getInstance(): ExecutorService = EdtScheduledExecutorService.getInstance()
    @JvmStatic fun getScheduledExecutorInstance(): ScheduledExecutorService = EdtScheduledExecutorService.getInstance()
}

/**
 * All checks are empty here, so every thread passes, with or without a lock, unlike the platform's
 * assertions, which fail.
 */
object ThreadingAssertions {
    @JvmStatic fun assertReadAccess() {}
    @JvmStatic fun assertWriteAccess() {}
    @JvmStatic fun assertEventDispatchThread() {}
    @JvmStatic fun assertBackgroundThread() {}
    @JvmStatic fun softAssertReadAccess() {}
}
