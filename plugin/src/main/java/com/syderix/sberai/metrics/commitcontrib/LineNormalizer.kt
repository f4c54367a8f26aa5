/*
 * Line-level helpers that classify trivial lines, normalize line endings and produce SHA-256 hex
 * digests, safe to call from any thread.
 */
package com.syderix.sberai.metrics.commitcontrib

import java.security.MessageDigest

object LineNormalizer {

    fun isTrivial(line: String): Boolean {
        // Collapsing whitespace runs lets "}   else   {" match the single-spaced entry "} else {".
        val normalized = line.trim().replace(WHITESPACE_RUN, " ")
        if (normalized.isEmpty()) return true
        if (normalized in TRIVIAL_EXACT) return true
        // Accepts a comment marker followed only by separator characters, such as "// -----", but
        // not "// note".
        if (TRIVIAL_COMMENT_REGEX.matches(normalized)) return true
        return false
    }

    fun normalize(line: String): String {
        // Carriage returns become newlines before trimming, so a trailing "\r\n" is removed
        // entirely.
        return line
            .replace("\r\n", "\n")
            .replace("\r", "\n")
            .trim()
    }

    /**
     * MessageDigest instances are not thread-safe, so each thread gets its own; digest() resets it
     * after every call.
     */
    private val digestLocal = ThreadLocal.withInitial {
        MessageDigest.getInstance("SHA-256")
    }

    fun hash(text: String): String {
        val digest = digestLocal.get()
        val bytes = digest.digest(text.toByteArray(Charsets.UTF_8))
        // Each byte becomes two lowercase hex digits, giving 64 characters for SHA-256.
        return bytes.joinToString("") { "%02x".format(it) }
    }

    fun normalizeLines(lines: List<String>): List<String> {
        // Only blank lines are dropped; lines that isTrivial would accept are kept.
        return lines.map { normalize(it) }.filter { it.isNotBlank() }
    }

    private val WHITESPACE_RUN = Regex("\\s+")

    private val TRIVIAL_EXACT: Set<String> = setOf(
        // Brackets
        "{", "}", "};", "{}", "},",
        "[", "]", "];", "],",
        "(", ")", ");", "),",
        // Closing multiples
        "});", "})", "}),", "}));", "));",
        // Keywords
        "try", "catch", "finally",
        "try {", "catch {", "finally {",
        "} else {", "else {", "} else", "else",
        "} catch {", "} catch", "} finally {", "} finally",
        "return", "return;",
        "break", "break;",
        "continue", "continue;",
        "static {", "else ->",
        "companion object {", "init {",
        "select {", "get {", "set {", "get;", "set;",
        // Other languages
        "pass", "...",
        "else:", "try:", "except:", "finally:",
        "\"use strict\";", "'use strict';",
        "end", "end;",
        "do", "begin", "rescue", "ensure", "then",
        "public:", "private:", "protected:",
        "fallthrough",
        "deinit {", "do {",
        "default:",
        "default: break", "default: break;",
        // PHP
        "<?php", "?>"
    )

    private val TRIVIAL_COMMENT_REGEX = Regex(
        """^(//|#|--|/\*|\*|<!--)[\s\-=*/#\\]*(\*/|-->)?$"""
    )
}
