// Stand-in for the IntelliJ Platform: progress indicators record text and fraction and can be cancelled.
package com.intellij.openapi.progress

import java.util.concurrent.CancellationException

open class ProcessCanceledException : CancellationException {
    constructor() : super()
    constructor(cause: Throwable?) : super(cause?.toString()) { initCause(cause) }
}

interface ProgressIndicator {
    val isCanceled: Boolean
    val isRunning: Boolean
    var text: String?
    var text2: String?
    var fraction: Double
    var isIndeterminate: Boolean
    fun start()
    fun stop()
    fun cancel()
    fun checkCanceled() { if (isCanceled) throw ProcessCanceledException() }
}

open class EmptyProgressIndicator : ProgressIndicator {
    @Volatile private var canceled = false
    @Volatile private var running = false
    override val isCanceled: Boolean get() = canceled
    override val isRunning: Boolean get() = running
    override var text: String? = null
    override var text2: String? = null
    override var fraction: Double = 0.0
    override var isIndeterminate: Boolean = true
    override fun start() { running = true; canceled = false }
    override fun stop() { running = false }
    override fun cancel() { canceled = true }
}

class DumbProgressIndicator private constructor() : EmptyProgressIndicator() {
    override fun cancel() {}

    companion object {
        @JvmField val INSTANCE: DumbProgressIndicator = DumbProgressIndicator()
    }
}

object ProgressIndicatorProvider {
    @JvmStatic fun getGlobalProgressIndicator(): ProgressIndicator? = ProgressManager.getInstance().progressIndicator
    @JvmStatic fun checkCanceled() = ProgressManager.checkCanceled()
}

object Cancellation {
    @JvmStatic fun checkCancelled() = ProgressManager.checkCanceled()
}

/**
 * The fresh indicator here is not tied to the caller's coroutine job, so cancelling that job does
 * not cancel the action, as it does on the platform.
 */
fun <T> blockingContextToIndicator(action: () -> T): T = ProgressManager.getInstance().runProcess(action, EmptyProgressIndicator())
