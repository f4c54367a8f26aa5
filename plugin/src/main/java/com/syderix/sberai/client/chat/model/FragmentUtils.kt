/*
 * Splits chat text into an ordered list of text and code fragments at Markdown-style backtick
 * fences, and joins fragments of one kind back into a string. toFragments walks the lines once,
 * gathering text or code lines into buffers. flushText and flushCode turn a buffer into a fragment
 * and clear it, so a buffer never leaks into the next fragment. An opening fence sets the
 * language, file path and fence length, and its closing fence resets them.
 */
package com.syderix.sberai.client.chat.model

import java.nio.file.Path

// ─── Парсинг текста в фрагменты ───────────────────────────────────────────────
private val FENCE_OPEN = Regex("""^ {0,3}(`{3,})(.*)$""")  // открывающий fence: ``` или ````, 0–3 пробела отступа

fun String.toFragments(): List<MessageFragment> {
    val result = mutableListOf<MessageFragment>()
    val textLines = mutableListOf<String>()
    val codeLines = mutableListOf<String>()
    var inCode    = false
    var fenceLen  = 0
    var language: String? = null
    var filePath:  String? = null

    for (line in lines()) {
        if (!inCode) {
            val m = FENCE_OPEN.matchEntire(line)
            if (m != null) {
                flushText(textLines, result)
                // The closing fence must have at least this many backticks, so a block opened with
                // four backticks keeps a line of three as code.
                fenceLen = m.groupValues[1].length
                val info = m.groupValues[2].trim()
                // For the info string "kotlin src/Main.kt", the language is "kotlin" and the path
                // is "src/Main.kt". For "kotlin" alone, the path is null, and so is any path that
                // Path.of rejects.
                language = info.substringBefore(" ").ifEmpty { null }
                filePath = info.substringAfter(" ", "").trim()
                    .ifEmpty { null }
                    ?.takeIf { runCatching { Path.of(it) }.isSuccess }
                inCode = true
            } else {
                textLines.add(line)
            }
        } else {
            val trimmed = line.trim()
            // Закрывающий fence: не менее fenceLen обратных апострофов и ничего больше
            if (trimmed.length >= fenceLen && trimmed.all { it == '`' }) {
                flushCode(codeLines, result, language, filePath)
                inCode = false; fenceLen = 0; language = null; filePath = null
            } else {
                codeLines.add(line)
            }
        }
    }

    // A fence left open at the end of the input still yields a code fragment.
    if (inCode) flushCode(codeLines, result, language, filePath)
    else        flushText(textLines, result)

    return result
}

// ─── Сборка фрагментов обратно в текст ───────────────────────────────────────

fun List<MessageFragment>.collectCode(): String? =
    filterIsInstance<CodeFragment>()
        .joinToString("\n") { it.content }   // язык НЕ включаем
        .trim()
        .ifBlank { null }

/**
 * Returns null when no text fragment has non-blank content.
 */
fun List<MessageFragment>.collectText(): String? =
    filterIsInstance<TextFragment>()
        .joinToString("\n") { it.content }
        .trim()
        .ifBlank { null }

// ─── Приватные хелперы ────────────────────────────────────────────────────────

private fun flushText(lines: MutableList<String>, out: MutableList<MessageFragment>) {
    // Text that is only whitespace adds no fragment.
    val t = lines.joinToString("\n").trim()
    if (t.isNotEmpty()) out.add(TextFragment(t))
    lines.clear()
}

private fun flushCode(
    lines: MutableList<String>, out: MutableList<MessageFragment>,
    language: String?, filePath: String?,
) {
    // Leading whitespace is kept so the first code line keeps its indentation. An empty block adds
    // nothing.
    val c = lines.joinToString("\n").trimEnd()   // только trailing, leading — нет!
    if (c.isNotEmpty()) out.add(CodeFragment(c, language, filePath))
    lines.clear()
}
