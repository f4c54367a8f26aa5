/*
 * Filters console output in headless runs so that only messages this object sends on purpose reach
 * the terminal. While at least one caller is inside withConsoleOut, wrappers replace System.out
 * and System.err. info and error print only in that window, and only when the application is
 * headless. Each opens its wrapper's gate with allowOutput, and any other write through a wrapper
 * is dropped unless setVerbose was called. The spinner redraws one line in place and flags it, so
 * the next write through the stdout wrapper erases that line first.
 */
package com.syderix.sberai.util.logging

import com.intellij.openapi.application.ApplicationManager
import com.syderix.sberai.util.completedJob
import java.io.PrintStream
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

object ConsoleLog {
    const val PREFIX: String = "TellaVan:"

    /**
     * Each wrapper captures whatever System.out or System.err is on first access and keeps it as
     * original, which withConsoleOut restores later.
     */
    private val out by lazy { ConsolePrintStream(System.out) }
    private val err by lazy { ConsolePrintStream(System.err) }

    /**
     * Once set, every write through either wrapper passes the gate. Nothing shown resets it.
     */
    private var verbose: Boolean = false

    /**
     * Number of withConsoleOut calls currently running, nested or concurrent. info and error stay
     * silent at zero.
     */
    private val count = AtomicInteger()

    private val enabled get() = count.get() > 0

    private val isHeadless: Boolean by lazy {
        ApplicationManager.getApplication().isHeadlessEnvironment
    }

    fun info(message: () -> Any) {
        if (enabled && isHeadless) {
            out.allowOutput { println("$PREFIX ${message()}") }
        }
    }

    fun error(cause: Throwable? = null, message: () -> Any) {
        if (enabled && isHeadless) {
            // Goes through the stdout wrapper's runIfAllowed, which erases a pending spinner line
            // before the error text appears on stderr. The empty string itself is dropped unless
            // verbose.
            out.print("")
            err.allowOutput {
                println("$PREFIX ${message()}")
                // The trace is written to the wrapper while its gate is open, so it is not
                // filtered out.
                if (cause != null) cause.printStackTrace(this)
            }
        }
    }

    /**
     * Closing the result cancels the spinner. Outside a headless environment nothing is launched,
     * and close only flushes.
     */
    fun CoroutineScope.progress(
        frames: List<String> = listOf("⠋", "⠙", "⠹", "⠸", "⠼", "⠴", "⠦", "⠧", "⠇", "⠏"),
        message: () -> Any
    ): AutoCloseable {
        return ConsoleSpinner(message, frames).apply { start(this@progress) }
    }

    suspend fun <T> withConsoleOut(action: suspend () -> T): T {
        try {
            // Only the step from 0 to 1 installs the wrappers, and in finally only the step from 1
            // to 0 restores the originals. For example, with one nested call the count goes 1, 2,
            // 1, 0, so the streams are swapped once and restored once.
            count.incrementAndGet().also { c ->
                if (c == 1) {
                    System.setOut(out)
                    System.setErr(err)
                }
            }

            return action()
        } finally {
            count.decrementAndGet().also { c ->
                if (c == 0) {
                    System.setOut(out.original)
                    System.setErr(err.original)
                }
            }
        }
    }

    fun setVerbose() {
        verbose = true
    }

    private class ConsoleSpinner(
        private val message: () -> Any,
        private val frames: List<String> = listOf("⠋", "⠙", "⠹", "⠸", "⠼", "⠴", "⠦", "⠧", "⠇", "⠏"),
    ) : AutoCloseable {
        private var job: Job? = null
        private var frameIndex = 0

        fun start(scope: CoroutineScope): Job {
            // job stays null here, so close has nothing to cancel.
            if (!ApplicationManager.getApplication().isHeadlessEnvironment) return completedJob()
            job = scope.launch {
                while (isActive) {
                    val frame = frames[frameIndex % frames.size]

                    out.allowOutput {
                        // Cleared first so that the print's own cleanLastLine emits no extra
                        // erase, since the text already starts with a carriage return and
                        // erase-line. It is set afterwards so the next unrelated write wipes the
                        // spinner line.
                        lastLineCleanNeeded = false
                        // Inside withConsoleOut, System.out is the wrapper, so this print passes
                        // through the gate opened above.
                        System.out.print("\r\u001B[K${message()} $frame ")
                        lastLineCleanNeeded = true
                        flush()
                    }

                    frameIndex++
                    delay(200)
                }
            }
            return job!!
        }

        override fun close() {
            job?.cancel()
            out.flush()
        }
    }

    /**
     * All writes delegate to original through the PrintStream constructor, but only after the gate
     * check.
     */
    private class ConsolePrintStream(val original: PrintStream) : PrintStream(original) {
        private var allowed: Boolean = false
        var lastLineCleanNeeded: Boolean = false

        // Output is dropped unless verbose mode is on or it happens inside allowOutput
        private fun runIfAllowed(block: () -> Unit): PrintStream {
            // Locks the same monitor as allowOutput. Java monitors are reentrant, so writes made
            // inside an allowOutput block do not deadlock.
            return synchronized(original) {
                cleanLastLine()
                if (verbose || allowed) block()
                this
            }
        }

        private fun cleanLastLine() {
            if (lastLineCleanNeeded) {
                // Written to original directly, so the erase is never filtered by the gate.
                original.print("\r\u001B[K")
                lastLineCleanNeeded = false
            }
        }

        /**
         * The lock is held for the whole block, so writes from other threads wait and cannot slip
         * through while the gate is open. finally closes the gate even if the block throws.
         */
        fun allowOutput(block: ConsolePrintStream.() -> Unit) {
            synchronized(original) {
                try {
                    allowed = true
                    block(this)
                } finally {
                    allowed = false
                }
            }
        }

        /**
         * Every print, println, write, format and append overload below funnels through
         * runIfAllowed, so each one is gated and clears the spinner line the same way.
         */
        override fun println(x: String?) { runIfAllowed { super.println(x) } }
        override fun println(x: Any?) { runIfAllowed { super.println(x) } }
        override fun println() { runIfAllowed { super.println() } }
        override fun println(x: Boolean) { runIfAllowed { super.println(x) } }
        override fun println(x: Char) { runIfAllowed { super.println(x) } }
        override fun println(x: Int) { runIfAllowed { super.println(x) } }
        override fun println(x: Long) { runIfAllowed { super.println(x) } }
        override fun println(x: Float) { runIfAllowed { super.println(x) } }
        override fun println(x: Double) { runIfAllowed { super.println(x) } }
        override fun println(x: CharArray?) { runIfAllowed { super.println(x) } }
        override fun print(s: String?) { runIfAllowed { super.print(s) } }
        override fun print(obj: Any?) { runIfAllowed { super.print(obj) } }
        override fun print(b: Boolean) { runIfAllowed { super.print(b) } }
        override fun print(c: Char) { runIfAllowed { super.print(c) } }
        override fun print(i: Int) { runIfAllowed { super.print(i) } }
        override fun print(l: Long) { runIfAllowed { super.print(l) } }
        override fun print(f: Float) { runIfAllowed { super.print(f) } }
        override fun print(d: Double) { runIfAllowed { super.print(d) } }
        override fun print(s: CharArray?) { runIfAllowed { super.print(s) } }
        override fun write(b: Int) { runIfAllowed { super.write(b) } }
        override fun write(buf: ByteArray?, off: Int, len: Int) { runIfAllowed { super.write(buf, off, len) } }
        override fun write(buf: ByteArray?) { runIfAllowed { super.write(buf) } }
        override fun printf(format: String, vararg args: Any?): PrintStream? = runIfAllowed { super.printf(format, *args) }
        override fun printf(l: Locale?, format: String, vararg args: Any?): PrintStream? = runIfAllowed { super.printf(l, format, *args) }
        override fun format(format: String, vararg args: Any?): PrintStream? = runIfAllowed { super.format(format, *args) }
        override fun format(l: Locale?, format: String, vararg args: Any?): PrintStream? = runIfAllowed { super.format(l, format, *args) }
        override fun append(csq: CharSequence?): PrintStream? = runIfAllowed { super.append(csq) }
        override fun append(csq: CharSequence?, start: Int, end: Int): PrintStream? = runIfAllowed { super.append(csq, start, end) }
        override fun append(c: Char): PrintStream? = runIfAllowed { super.append(c) }
    }
}
