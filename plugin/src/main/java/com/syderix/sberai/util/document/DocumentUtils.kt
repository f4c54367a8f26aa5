/*
 * Stateless helpers that read an editor Document around a caret offset and classify
 * DocumentEvents. They decide whether an edit came from this plugin or the IDE, whether the caret
 * sits inside a word, and whether a change is a single Enter keystroke. Each method reads the
 * document directly and keeps no state between calls; the logger is the only shared member.
 * getActiveEditor is the exception: it queries global focus, so it returns an editor only on the
 * dispatch thread.
 */
package com.syderix.sberai.util.document

import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.wm.IdeFocusManager
import com.intellij.util.DocumentUtil
import com.syderix.sberai.service.statistics.CharSource
import com.syderix.sberai.service.statistics.CharSourceTracker
import com.syderix.sberai.service.statistics.StatisticsKey

object DocumentUtils {
    private val logger = Logger.getInstance(DocumentUtils::class.java)

    /**
     * Returns the number of leading spaces of the line at [line].
     */
    fun getLineIndentation(document: Document, line: Int): Int {
        val start = document.getLineStartOffset(line)
        val end = document.getLineEndOffset(line)
        val text = document.getText(TextRange(start, end))
        return text.takeWhile { it == ' ' }.length
    }

    /**
     * An inserted fragment that the tracker has marked counts as GIGA_CODE; otherwise the source
     * stored on the document is used, falling back to IDE when none is set.
     */
    fun getCharSource(event: DocumentEvent): CharSource {
        val charSourceTracker = service<CharSourceTracker>()

        return when {
            charSourceTracker.isMarked(event.newFragment) -> CharSource.GIGA_CODE
            else -> event.document.getUserData(StatisticsKey.CHAR_SOURCE_KEY) ?: CharSource.IDE
        }
    }

    fun getActiveEditor(document: Document? = null): Editor? {
        val application = ApplicationManager.getApplication()

        return when {
            // Off the dispatch thread, or after disposal, no focus lookup is made and null is
            // returned.
            !application.isDispatchThread || application.isDisposed -> null
            else -> {
                val owner = IdeFocusManager.getGlobalInstance().focusOwner
                val data = DataManager.getInstance().getDataContext(owner)
                val editor = CommonDataKeys.EDITOR.getData(data)

                // When a document is given, a focused editor is returned only when it shows it.
                if (editor == null || document == null || editor.document == document) editor else null
            }
        }
    }

    /**
     * Looks only at the single character right after the offset; any exception thrown by these
     * lookups is logged at debug level and yields false.
     */
    fun isInTheMiddleOfWord(document: Document, offset: Int): Boolean = try {
        when {
            DocumentUtil.isAtLineEnd(offset, document) -> false
            else -> {
                val char = document.getText(TextRange(offset, offset + 1))[0]

                char.isLetterOrDigit() || char == '_' || char == '-'
            }
        }
    } catch (t: Throwable) {
        logger.debug("Could not determine if text is in the middle of word, skipping: ", t)

        false
    }

    fun areTwoLinesAboveBlank(document: Document, offset: Int): Boolean {
        val line = document.getLineNumber(offset)

        return when {
            line < EMPTY_LINES_QUANTITY -> false
            else -> {
                val range = TextRange.create(
                    document.getLineStartOffset(line - EMPTY_LINES_QUANTITY),
                    document.getLineStartOffset(line)
                )

                document.getText(range).isBlank()
            }
        }
    }

    fun getLinePartsAt(document: Document, offset: Int): Pair<String, String> {
        val line = document.getLineNumber(offset)
        val prefixRange = TextRange.create(document.getLineStartOffset(line), offset)
        val suffixRange = TextRange.create(offset, document.getLineEndOffset(line))
        val prefix = document.getText(prefixRange) // Left part of the line
        val suffix = document.getText(suffixRange) // Right part of the line

        return Pair(prefix, suffix)
    }

    /**
     * Matches an insertion that replaces nothing, starts with a newline, is whitespace only and
     * holds exactly one newline, such as "\n    "; "\n\n" fails the count.
     */
    fun isEnterAction(event: DocumentEvent): Boolean = when {
        event.oldLength == 0 && event.newFragment.startsWith("\n") && event.newFragment.isBlank() -> {
            event.newFragment.count { it == '\n' } == 1
        }

        else -> false
    }

    private const val EMPTY_LINES_QUANTITY = 2
}
