package com.syderix.sberai.metrics.gitai

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.CapturingProcessHandler
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.serviceContainer.NonInjectable
import com.intellij.util.concurrency.AppExecutorUtil
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.withTimeoutOrNull
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

/**
 * Invokes the `git-ai` CLI. All external invocation work runs on [checkpointExecutor] (a single bounded
 * thread in production). File-save pairs are queued asynchronously; shell pre waits for its checkpoint up to
 * a timeout.
 *
 * Every `git-ai` invocation is a whole-process subprocess run via [CapturingProcessHandler.runProcess].
 */
@Service
class GitAiCli @NonInjectable constructor(
    private val checkpointExecutor: Executor,
    private val invocationTimeoutMs: Int = INVOCATION_TIMEOUT_MS,
    private val binaryPathProvider: () -> String?
) {
    private val queuedFilePairs = AtomicInteger()
    private val consecutiveFailures = AtomicInteger()

    @Volatile
    private var disabled = false

    /**
     * A bounded pool of size 1 runs every invocation one at a time.
     */
    @Suppress("unused") // instantiated by IntelliJ
    constructor() : this(
        checkpointExecutor = AppExecutorUtil.createBoundedApplicationPoolExecutor("GitAiCheckpoint", 1),
        binaryPathProvider = { GitAiAvailability.getInstance().binaryPath }
    )

    internal fun isDisabledForSession(): Boolean = disabled

    /**
     * Queues a file-save pair: checkpoints `before`, then `after` if the first one succeeded. `buildPayloads`
     * runs on the queue thread and may return `null` to skip the pair. At most [MAX_QUEUED_FILE_PAIRS] pairs
     * may be outstanding; further pairs are dropped.
     */
    fun submitFilePair(preset: String, buildPayloads: () -> Pair<String, String>?) {
        if (disabled) return
        // Incrementing before checking reserves a slot atomically, and an overflow undoes its own
        // increment. The count covers both queued and running pairs, because it is released only
        // in the finally below.
        if (queuedFilePairs.incrementAndGet() > MAX_QUEUED_FILE_PAIRS) {
            queuedFilePairs.decrementAndGet()
            log.debug("git-ai checkpoint queue is full, dropping file pair")
            return
        }

        checkpointExecutor.execute {
            try {
                // Checked again here so that pairs queued before the CLI was disabled are skipped.
                if (disabled) return@execute
                val (before, after) = buildPayloads() ?: return@execute
                if (runCheckpoint(preset, before)) {
                    runCheckpoint(preset, after)
                }
            } catch (e: Exception) {
                log.debug("git-ai checkpoint pair failed", e)
            } finally {
                queuedFilePairs.decrementAndGet()
            }
        }
    }

    /**
     * Runs the `agent-v1` checkpoint on the queue thread and suspends until it finishes or [timeoutMs] elapses.
     * Returns `true` only if the checkpoint succeeded in time. On timeout or cancellation the pending checkpoint
     * is abandoned and its subprocess killed.
     */
    suspend fun runShellPre(payload: String, timeoutMs: Long): Boolean {
        if (disabled) return false
        val preResult = CompletableDeferred<Boolean>()
        checkpointExecutor.execute {
            // The caller may have timed out and cancelled before the queue reached this task, so
            // no subprocess is started.
            if (preResult.isCancelled) return@execute
            preResult.complete(runCheckpoint(AGENT_PRESET, payload, abandonedBy = preResult))
        }
        return try {
            // A timeout yields null, so `== true` turns it into false.
            withTimeoutOrNull(timeoutMs) { preResult.await() } == true
        } finally {
            // If the checkpoint already finished, this does nothing. Otherwise it cancels the
            // deferred, which stops a task that has not started and kills a running subprocess
            // through the handler registered in runCheckpoint.
            preResult.cancel()
        }
    }

    /**
     * Queues a fire-and-forget `agent-v1` checkpoint after a shell command. The checkpoint is skipped if more
     * than [MAX_POST_DELAY_MS] have passed since command finish by the time it runs.
     */
    fun submitShellPost(payload: String, commandFinishedNanos: Long = System.nanoTime()) = checkpointExecutor.execute {
        // Elapsed time includes time spent waiting in the queue. The default argument captures the
        // moment of the call.
        val elapsedMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - commandFinishedNanos)
        if (elapsedMs > MAX_POST_DELAY_MS) {
            log.debug("git-ai post_shell_command skipped: ${elapsedMs}ms since command finish")
            return@execute
        }
        runCheckpoint(AGENT_PRESET, payload)
    }

    fun setConfig(key: String, value: String): Boolean = runConfig("set", key, value)

    fun unsetConfig(key: String): Boolean = runConfig("unset", key)

    private fun runConfig(vararg args: String): Boolean {
        val binary = binaryPathProvider() ?: return false
        val label = args.joinToString(" ")
        // Running on checkpointExecutor serialises config changes with checkpoints. The deadline
        // leaves room for queue wait plus the invocation timeout, and the task is not cancelled
        // when the deadline passes.
        val done = CompletableFuture.supplyAsync({ runConfigCommand(binary, args, label) }, checkpointExecutor)
        return try {
            done.get(CONFIG_DEADLINE_MS, TimeUnit.MILLISECONDS)
        } catch (e: InterruptedException) {
            // This restores the interrupt flag that get() cleared.
            Thread.currentThread().interrupt()
            false
        } catch (e: Exception) {
            log.debug("git-ai config $label did not finish in time", e)
            false
        }
    }

    private fun runConfigCommand(binary: String, args: Array<out String>, label: String): Boolean {
        return try {
            val handler = CapturingProcessHandler(
                GeneralCommandLine(listOf(binary, "config") + args).withCharset(Charsets.UTF_8)
            )
            // Closing stdin gives the config command EOF instead of leaving it waiting for input.
            handler.processInput.close()
            val output = handler.runProcess(invocationTimeoutMs, true)
            if (output.isTimeout) {
                log.debug("git-ai config $label timed out")
                false
            } else if (output.exitCode != 0) {
                log.debug("git-ai config $label exited with ${output.exitCode}: " + (output.stdout + output.stderr).take(200))
                false
            } else {
                true
            }
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
            false
        } catch (e: Exception) {
            log.debug("git-ai config $label failed: $e")
            false
        }
    }

    private fun runCheckpoint(preset: String, payload: String, abandonedBy: Deferred<*>? = null): Boolean {
        val binary = binaryPathProvider() ?: return false
        var killOnAbandon: DisposableHandle? = null
        return try {
            val handler = CapturingProcessHandler(
                GeneralCommandLine(binary, "checkpoint", preset, "--hook-input", "stdin")
                    .withCharset(Charsets.UTF_8)
            )
            // This is registered before the process runs, so a cancellation during runProcess
            // destroys it. On normal completion the cause is null and nothing is killed.
            killOnAbandon = abandonedBy?.invokeOnCompletion { cause -> if (cause != null) handler.destroyProcess() }
            // Stdin is fed from another thread while runProcess drains output. A single-threaded
            // write-then-read could block when the payload or output exceeds the pipe buffer.
            val stdin = feedStdin(handler, payload)
            val output = handler.runProcess(invocationTimeoutMs, true)
            // This waits for the writer only after the process has exited, for at most
            // STDIN_SETTLE_MS.
            val unfed = stdin()
            when {
                // An abandoned run returns false without calling onFailure, so caller timeouts
                // never count toward disabling.
                abandonedBy?.isCancelled == true -> false
                output.isTimeout -> {
                    onFailure("git-ai checkpoint $preset timed out"); false
                }

                unfed != null -> {
                    onFailure("git-ai checkpoint $preset was not fed: $unfed"); false
                }

                output.exitCode != 0 -> {
                    onFailure("git-ai checkpoint $preset exited with ${output.exitCode}: " + (output.stdout + output.stderr).take(200)); false
                }

                else -> {
                    // Any success resets the streak, so only MAX_CONSECUTIVE_FAILURES failures in
                    // a row disable the CLI.
                    consecutiveFailures.set(0); true
                }
            }
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt(); false
        } catch (e: Exception) {
            // Errors caused by an abandonment-triggered kill are not counted as failures.
            if (abandonedBy?.isCancelled != true) onFailure("git-ai checkpoint $preset failed: $e")
            false
        } finally {
            killOnAbandon?.dispose()
        }
    }

    /**
     * Writes [payload] to the process's stdin on a daemon thread so the caller can collect the output while the
     * child reads it. Returns a join that reports the write failure, an error if the write has not finished
     * within [STDIN_SETTLE_MS], or `null` if the payload was fully written.
     */
    private fun feedStdin(handler: CapturingProcessHandler, payload: String): () -> Exception? {
        val failure = AtomicReference<Exception?>()
        val writer = Thread({
            try {
                handler.processInput.use { it.write(payload.toByteArray(Charsets.UTF_8)) }
            } catch (e: Exception) {
                failure.set(e)
            }
        }, "git-ai-checkpoint-stdin").apply { isDaemon = true }
        writer.start()
        return {
            writer.join(STDIN_SETTLE_MS)
            // A recorded write error takes precedence. A writer still alive after the join is
            // reported as unfed.
            failure.get() ?: if (writer.isAlive) IllegalStateException("stdin write did not finish") else null
        }
    }

    private fun onFailure(message: String) {
        log.debug(message)
        if (consecutiveFailures.incrementAndGet() >= MAX_CONSECUTIVE_FAILURES && !disabled) {
            // Nothing in this class clears the flag, so the CLI stays off for the rest of the
            // session.
            disabled = true
            log.warn("git-ai disabled for this session after $MAX_CONSECUTIVE_FAILURES consecutive failures")
        }
    }

    companion object {
        const val AI_TAB_PRESET = "ai_tab"
        const val AGENT_PRESET = "agent-v1"

        private const val MAX_QUEUED_FILE_PAIRS = 200
        private const val MAX_CONSECUTIVE_FAILURES = 10
        private const val INVOCATION_TIMEOUT_MS = 10_000
        private const val STDIN_SETTLE_MS = 1_000L
        private const val MAX_POST_DELAY_MS = 10_000L
        private const val CONFIG_DEADLINE_MS = 30_000L

        private val log = Logger.getInstance(GitAiCli::class.java)
    }
}
