/*
 * Turns a failed run into a short error text, either from an exception or from build output lines.
 * An exception that is not a compilation failure gives its first three stack frames and those of
 * its deepest cause. A compilation failure gives its first three errors. Output gives up to three
 * assertion or compiler lines, or else a Gradle error block.
 */
package com.syderix.sberai.service.generation.tests

import com.tellavan.test.api.utils.run.CompilationFailedException

object ErrorExtractor {
    fun extract(error: Exception): String {
        if (error !is CompilationFailedException) {
            var e: Throwable = error
            var i = 0
            // Walks to the deepest cause, stopping after 30 steps.
            while (e.cause != null && i < 30) {
                e = e.cause ?: break
                ++i
            }
            val result = StringBuilder(error.toString())
                .appendLine()
            error.stackTrace.take(3).forEach {
                result.append('\t').append(it.toString()).appendLine()
            }
            if (e != error) {
                result.append("Caused by: ").append(e.toString()).appendLine()
                e.stackTrace.take(3).forEach {
                    result.append('\t').append(it.toString()).appendLine()
                }
            }

            return result.toString()
        }

        val status = error.status
        val errors = status?.errors

        // Empty when the status or its error list is null.
        return errors?.take(3)?.joinToString("\n\n") ?: ""
    }


    fun extract(output: List<String>?): String {
        if (output == null) {
            return ""
        }

        val lines = output.filter { it.isNotBlank() }
        val result = mutableListOf<String>()
        // Each line gives the text from AssertionFailedError to the line break or, failing that,
        // the line containing "error: " up to its first break; only three are kept.
        lines.mapNotNull { extractAssertion(it) ?: extractCompilationError(it) }.let { result.addAll(it.take(3)) }
        if (result.isEmpty()) {
            result.addAll(extractGradleErrors(lines))
        }

        return result.joinToString("\n\n")
    }

    private fun extractGradleErrors(lines: List<String>): List<String> {
        val result = mutableListOf<String>()
        var collecting = false

        for (line in lines) {
            // Collecting starts at the first line beginning with "e: ", and a "FAILURE: " line
            // stops the scan, so [x, e: a, b, FAILURE: c] gives [e: a, b].
            if (line.startsWith("e: ") && !collecting) {
                collecting = true
            }
            if (line.startsWith("FAILURE: ")) {
                break
            }

            if (collecting) {
                result.add(line)
            }
        }

        return result
    }

    private fun getListStarringFrom(text: String, start: Int): String {
        val index = text.indexOf('\n', start)
        // With no line break after start, indexOf returns -1 and the rest of the text is returned.
        return if (index >= start) {
            text.substring(start, index)
        } else {
            text.substring(start)
        }
    }

    private fun extractAssertion(s: String): String? {
        val start = s.indexOf("AssertionFailedError")
        if (start > -1) {
            return getListStarringFrom(s, start)
        }

        return null
    }

    private fun extractCompilationError(s: String): String? {
        val start = s.indexOf("error: ")
        if (start > -1) {
            return getListStarringFrom(s, 0)
        }

        return null
    }
}
