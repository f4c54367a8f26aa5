/*
 * Splits file text into line-aligned snippets and scores each one with a BaseContentAnalyzer,
 * cached per file extension in a concurrent map. toSnippets creates the extension's analyzer when
 * it is missing. analyze only reuses a cached analyzer, so it returns null until toSnippets has
 * run for that extension.
 */
package com.syderix.sberai.ctxmngr.helper

import com.syderix.sberai.ctxmngr.analyzer.BaseContentAnalyzer
import com.syderix.sberai.ctxmngr.analyzer.StopWords
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import kotlin.io.path.extension

class Analyzers(
    private val maxCharsPerSnippet: Int,
) {
    private val analyzers = ConcurrentHashMap<String, BaseContentAnalyzer>()

    fun toSnippets(
        file: Path,
        content: String,
    ) = splitString(content).map { Pair(it, getOrCreateAnalyzer(file).analyzeCount(it)) }

    fun analyze(
        file: Path,
        content: String,
    ) = this.analyzers[file.extension]
        ?.analyzeCount(content)

    private fun getOrCreateAnalyzer(file: Path) =
        this.analyzers.computeIfAbsent(
            file.extension,
            { BaseContentAnalyzer(StopWords.getStopWords(it)) },
        )

    /**
     * A line is added to the buffer unless that would reach maxCharsPerSnippet, in which case the
     * buffer is flushed first; a single longer line stays whole. With a limit of 10 and lines
     * "abcd" and "efgh", the check is 5 + 4 = 9 < 10, so both lines land in one snippet.
     */
    private fun splitString(content: String): List<String> {
        if (content.isEmpty()) return listOf("")

        val result = mutableListOf<String>()
        val buffer = StringBuilder()

        for (line in content.lines()) {
            if (buffer.isNotEmpty() && buffer.length + line.length >= this.maxCharsPerSnippet) {
                result.add(buffer.toString())
                buffer.setLength(0)
            }
            buffer.append(line).append('\n')
        }
        if (buffer.isNotEmpty()) {
            result.add(buffer.toString())
        }
        return result
    }
}
