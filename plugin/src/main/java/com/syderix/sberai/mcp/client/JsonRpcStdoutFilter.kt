/*
 * Wraps a server's stdout stream and hands on only the lines whose first non-whitespace byte is
 * '{'. Every other non-blank line goes to onNonProtocolLine as UTF-8 text. Each read takes a chunk
 * from the buffered source, and consume splits it at line feeds, carrying any unfinished tail in
 * partialLine into the next chunk. The kept lines queue in ready, starting at readyOffset, and one
 * lock guards all of this state. drainAsDiagnostics reports the queued bytes and any further
 * output as diagnostics, so none of it is later returned as protocol.
 */
package com.syderix.sberai.mcp.client

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream

/**
 * Отделяет stdio-кадры MCP от произвольных строк реализации сервера, не разбирая полный JSON-RPC.
 */
internal class JsonRpcStdoutFilter(
    source: InputStream,
    private val onNonProtocolLine: (String) -> Unit,
) : InputStream() {
    private val source = BufferedInputStream(source, CHUNK_SIZE)
    private val lock = Any()
    private val chunk = ByteArray(CHUNK_SIZE)
    private val partialLine = ByteArrayOutputStream()

    private var ready = NO_BYTES
    private var readyOffset = 0
    private var endOfStream = false

    override fun read(): Int = synchronized(lock) {
        if (!fill()) {
            return -1
        }
        // fill has ensured that at least one byte is queued, and the mask keeps the result in
        // 0..255 as InputStream requires.
        ready[readyOffset++].toInt() and 0xff
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int = synchronized(lock) {
        if (len == 0) {
            return 0
        }
        if (!fill()) {
            return -1
        }
        // Returns fewer bytes than len when fewer are queued, rather than waiting for more.
        val count = minOf(len, ready.size - readyOffset)
        ready.copyInto(b, off, readyOffset, readyOffset + count)
        readyOffset += count
        count
    }

    /**
     * Counts only filtered bytes already queued, not unread bytes in the source.
     */
    override fun available(): Int = synchronized(lock) { ready.size - readyOffset }

    override fun close() {
        source.close()
    }

    /** Переводит остаток stdout в диагностику и не позволяет платформе хранить старый MCP-кадр. */
    fun drainAsDiagnostics(readUntilEof: Boolean) {
        synchronized(lock) {
            // Any exception from reading is discarded, so draining does not throw.
            runCatching {
                reportUndelivered()
                while (!endOfStream) {
                    // When readUntilEof is false, it reads only what the source reports as
                    // available, so it stops instead of waiting for more output.
                    val wanted = if (readUntilEof) chunk.size else source.available()
                    if (wanted <= 0) {
                        break
                    }
                    val read = source.read(chunk, 0, minOf(wanted, chunk.size))
                    if (read < 0) {
                        endOfStream = true
                        break
                    }
                    consume(read, reportEverything = true)
                }
                // Reports a trailing line that has no line feed, even if it starts with '{'.
                flushPartialLine(reportEverything = true)
            }
        }
    }

    private fun fill(): Boolean {
        // Loops because a chunk holding only non-protocol lines adds nothing to ready.
        while (readyOffset >= ready.size) {
            if (endOfStream) {
                return false
            }
            val read = source.read(chunk)
            if (read < 0) {
                endOfStream = true
                // A last line without a line feed is still classified, and the loop then returns
                // true only if that line queued bytes.
                flushPartialLine(reportEverything = false)
                continue
            }
            consume(read, reportEverything = false)
        }
        return true
    }

    private fun consume(count: Int, reportEverything: Boolean) {
        val protocol = ByteArrayOutputStream()
        var start = 0
        for (index in 0 until count) {
            if (chunk[index] != LINE_FEED) {
                continue
            }
            // The line keeps its '\n'. For example, the chunk "ab\n{x}\n" with count 7 yields
            // "ab\n" and "{x}\n", with nothing left over.
            partialLine.write(chunk, start, index - start + 1)
            val line = partialLine.toByteArray()
            partialLine.reset()
            start = index + 1
            classify(line, reportEverything)?.let { protocol.write(it, 0, it.size) }
        }
        // The bytes after the last line feed wait in partialLine to be joined with the next chunk.
        partialLine.write(chunk, start, count - start)
        appendReady(protocol.toByteArray())
    }

    private fun flushPartialLine(reportEverything: Boolean) {
        if (partialLine.size() == 0) {
            return
        }
        val line = partialLine.toByteArray()
        partialLine.reset()
        classify(line, reportEverything)?.let(::appendReady)
    }

    private fun classify(line: ByteArray, reportEverything: Boolean): ByteArray? {
        // A line made only of whitespace is dropped from both the output and the diagnostics.
        val firstMeaningful = line.firstOrNull { !it.isBlank() } ?: return null
        if (firstMeaningful != OBJECT_START || reportEverything) {
            onNonProtocolLine(line.decode())
        } else {
            return line
        }
        return null
    }

    private fun reportUndelivered() {
        if (readyOffset >= ready.size) {
            return
        }
        // Queued bytes the reader has not taken are reported line by line, then the queue is
        // emptied.
        val undelivered = ready.copyOfRange(readyOffset, ready.size)
        ready = NO_BYTES
        readyOffset = 0
        undelivered.decode().lineSequence()
            .filter { it.isNotBlank() }
            .forEach(onNonProtocolLine)
    }

    private fun appendReady(bytes: ByteArray) {
        if (bytes.isEmpty()) {
            return
        }
        val leftover = ready.size - readyOffset
        ready = when {
            // Unread bytes stay in front, and the offset resets, so ready always begins with the
            // next byte to deliver.
            leftover <= 0 -> bytes
            else -> ready.copyOfRange(readyOffset, ready.size) + bytes
        }
        readyOffset = 0
    }

    private fun Byte.isBlank(): Boolean {
        val value = toInt()
        // Tab, LF, VT, FF, CR and space count as blank.
        return value == 0x20 || value in 0x09..0x0d
    }

    /**
     * Trims trailing CR/LF so the callback gets the line text without its terminator.
     */
    private fun ByteArray.decode(): String = toString(Charsets.UTF_8).trimEnd('\n', '\r')
}
