package com.syderix.sberai.mcp.client

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.KillableProcessHandler
import com.intellij.util.io.BaseInputStreamReader
import com.intellij.util.io.BaseOutputReader
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.io.Reader
import java.util.concurrent.ConcurrentLinkedDeque
import kotlin.concurrent.thread

/**
 * How many of the earliest output lines we keep.
 */
private const val MAX_HEAD_LINES = 50

/**
 * How many of the most recent output lines we keep after the head budget is exhausted.
 */
private const val MAX_TAIL_LINES = 50

/**
 * stdio MCP child-process wrapper:
 *
 * - **stdout** carries only protocol frames — non-protocol lines are captured as diagnostics;
 * - **stderr is never parsed** — it is only read into the bounded output capture.
 */
internal class McpProcessHandler(commandLine: GeneralCommandLine) : KillableProcessHandler(commandLine) {

    val startNanos: Long = System.nanoTime()

    /**
     * Created on first use and shared, so protocol reads and draining go through one filter.
     */
    private val stdout by lazy {
        JsonRpcStdoutFilter(process.inputStream) {
            appendCaptured("[out] $it")
        }
    }

    private var stderrReader: BufferedReader? = null

    private val headLines = ConcurrentLinkedDeque<String>()
    private val tailLines = ConcurrentLinkedDeque<String>()

    init {
        // stderr is read continuously so a chatty child never blocks on a full pipe.
        val errReader = ensureStderrReader()
        thread(isDaemon = true, name = "mcp-stderr-reader") {
            drainUntilEof(errReader, "err")
        }
    }

    /** stdout reader that classifies each line — diagnostics never reach the protocol parser. */
    fun protocolInput(): InputStream = stdout

    /** Captured head lines, a truncation marker when both parts are present, then the tail lines. */
    fun capturedOutput(): List<String> {
        val head = headLines.toList()
        val tail = tailLines.toList()
        // With 50 lines or fewer the tail stays empty, so no truncation marker is added.
        if (tail.isEmpty()) return head
        if (head.isEmpty()) return tail
        return head + listOf("  ... (truncated middle) ...") + tail
    }


    override fun readerOptions(): BaseOutputReader.Options = BaseOutputReader.Options.forMostlySilentProcess()
    /**
     * The base handler gets empty streams so its readers never consume stdout or stderr; both are
     * read only through this class.
     */
    override fun createProcessOutReader(): Reader = BaseInputStreamReader(InputStream.nullInputStream())
    override fun createProcessErrReader(): Reader = BaseInputStreamReader(InputStream.nullInputStream())

    /**
     * Best-effort drain of whatever is still available on stdout + stderr into the capture;
     * stderr is read to its end once the process has terminated.
     */
    fun drainRemainingOutput() {
        stdout.drainAsDiagnostics(isProcessTerminated)
        drainAvailable(ensureStderrReader(), "err")
        // Reading to EOF happens only after exit; on a live process readLine would block.
        if (isProcessTerminated) {
            drainUntilEof(ensureStderrReader(), "err")
        }
    }

    /**
     * One reader is kept and reused, since a fresh reader would drop bytes already buffered by the
     * previous one.
     */
    private fun ensureStderrReader() =
        stderrReader ?: BufferedReader(InputStreamReader(process.errorStream)).also { stderrReader = it }

    private fun drainAvailable(reader: BufferedReader, tag: String) {
        runCatching {
            while (reader.ready()) {
                val line = reader.readLine() ?: return
                appendCaptured("[$tag] $line")
            }
        }
    }

    private fun drainUntilEof(reader: BufferedReader, tag: String) {
        runCatching {
            while (true) {
                val line = reader.readLine() ?: return
                appendCaptured("[$tag] $line")
            }
        }
    }

    /** Keep the first [MAX_HEAD_LINES] and the last [MAX_TAIL_LINES]; drop the middle. */
    private fun appendCaptured(line: String) {
        // Example: after 120 lines, head holds lines 1–50, tail holds 71–120, and 51–70 are
        // dropped.
        if (headLines.size < MAX_HEAD_LINES) {
            headLines.addLast(line)
        } else {
            tailLines.addLast(line)
            while (tailLines.size > MAX_TAIL_LINES) {
                tailLines.pollFirst()
            }
        }
    }
}
