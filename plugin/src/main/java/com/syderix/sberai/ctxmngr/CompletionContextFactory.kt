/*
 * Builds the completion context for a caret position: the text before and after the caret plus,
 * when available, referenced project snippets, all sized against a character budget derived from
 * the token limit in settings. create resolves the language, asks for the enclosing method's
 * range, and pulls snippets from SnippetService outside dumb mode. It then picks a line-based
 * prefix and suffix when a first snippet exists, or a 70/30 character split otherwise. Characters
 * left over are filled greedily with further snippets. Snippet failures give fewer or no snippets,
 * other failures give CompletionContext.unknown, and cancellation is rethrown.
 */
package com.syderix.sberai.ctxmngr

import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.ControlFlowException
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiFile
import com.intellij.util.PlatformUtils
import com.syderix.sberai.completion.CompletionContext
import com.syderix.sberai.ctxmngr.signature.ClassSignatureProvider
import com.syderix.sberai.service.settings.AppSettingsState
import com.syderix.sberai.util.Language
import com.syderix.sberai.util.string.PyCharmSpecificUtils
import java.util.concurrent.CancellationException
import kotlin.math.max

object CompletionContextFactory {
    private val logger: Logger = Logger.getInstance(CompletionContextFactory::class.java)

    /**
     * Creates a completion context, gathering referenced snippets unless
     * the project is in dumb mode.
     */
    fun create(
        editor: Editor,
        offset: Int,
        settings: AppSettingsState
    ): CompletionContext {


        val project = editor.project
        // Any Editor that is not an EditorImpl gets the unknown context before any work is done.
        if (editor !is EditorImpl) return CompletionContext.unknown

        return try {
            val virtualFile = editor.virtualFile
            if (virtualFile == null) return CompletionContext.unknown
            val language = Language.fromVirtualFile(virtualFile) ?: return CompletionContext.unknown
            if (language == Language.UNKNOWN) return CompletionContext.unknown

            // At 6 characters per token, maxTokens 1000 gives 6000 characters, shared by prefix,
            // suffix and snippets.
            val totalCharBudget = settings.maxTokens * CHARS_PER_TOKEN

            val methodBounds = getMethodBounds(editor, offset)

            // Snippets are not requested while the project is in dumb mode
            val dumbMode = project?.let { DumbService.isDumb(it) } ?: false

            // Initialize snippet iterator (project context)
            val snippetIterator: Iterator<FileWithRagSource>? = if (!dumbMode) {
                runCatchingNonControl {
                    if (project != null) {
                        val snippetService = project.service<SnippetService>()
                        snippetService.getReferencedSnippets(editor.document, offset, totalCharBudget).iterator()
                    } else null
                }.onFailure { logger.warn("Failed to get snippet iterator", it) }.getOrNull()
            } else null


            // Get first snippet
            val t0 = System.currentTimeMillis()
            // One item is pulled up front because whether a first snippet exists decides the
            // prefix/suffix strategy below; the same item is then handed to collectSnippets so it
            // is not lost from the iterator.
            val referencedFile: FileWithRagSource? = runCatchingNonControl {
                if (snippetIterator != null && snippetIterator.hasNext()) snippetIterator.next() else null
            }.onFailure { logger.warn("Failed to get first snippet", it) }.getOrNull()


            val document = editor.document
            val documentText = document.text
            // Without a snippet the whole budget goes to the surrounding text: 6000 characters
            // gives 4200 for the prefix and 1800 for the suffix, and the suffix gets any rounding
            // remainder.
            val contextResult = if (referencedFile != null) buildCompletionContext(documentText, offset, methodBounds?.startOffset, methodBounds?.endOffset)
                                else buildCompletionContextByBudget(documentText, offset, (totalCharBudget * PREFIX_BUDGET_RATIO).toInt(), (totalCharBudget.toInt() - (totalCharBudget.toInt() * PREFIX_BUDGET_RATIO).toInt()))

            // The line-based path has no character cap, so this can drop to zero, and
            // collectSnippets then returns nothing unless the first snippet is empty.
            val snippetBudget = (totalCharBudget - contextResult.prefix.length - contextResult.suffix.length).coerceAtLeast(0)
            val snippetList = if (referencedFile != null && snippetIterator != null) {
                // If collection throws, the first snippet alone is used, without checking it
                // against the budget.
                runCatchingNonControl { collectSnippets(referencedFile, snippetIterator, snippetBudget) }
                    .onSuccess { files ->
                        logger.debug("Snippets collected in ${System.currentTimeMillis() - t0}ms, count=${files.size}")
                    }
                    .onFailure { logger.warn("Failed to collect snippets", it) }
                    .getOrElse { listOf(referencedFile) }
            } else kotlin.collections.emptyList()

            // Detection runs only in PyCharm on Python files and only sees the gathered prefix; in
            // every other case the flag is null rather than false.
            val isDsDetected = if (PlatformUtils.isPyCharm() && language == Language.PYTHON) {
                PyCharmSpecificUtils.isDsImportPresent(contextResult.prefix)
            } else null

            CompletionContext(
                context = contextResult.prefix,
                language = language,
                filename = editor.virtualFile?.name,
                offset = offset,
                caretPosition = editor.caretModel.logicalPosition,
                postContext = contextResult.suffix,
                dsImportPresent = isDsDetected,
                snippets = snippetList,
                projectName = project?.name
            )
        } catch (e: Exception) {
            // Cancellation and control-flow exceptions propagate; any other exception here
            // is logged and yields the unknown context.
            if (e is ControlFlowException || e is CancellationException) throw e
            logger.warn("Exception in create", e)
            CompletionContext.unknown
        }
    }

    
    /**
     * calculateLineLimits picks how many lines to keep on each side of the caret, and the
     * collectors cut at those newline counts with no character cap. With useSnippets false the
     * 100/50 limits apply whatever the method bounds are.
     */
    fun buildCompletionContext(
        text: String,
        offset: Int,
        methodStartOffset: Int? = null,
        methodEndOffset: Int? = null,
        useSnippets: Boolean = true
    ): CompletionContextResult {
        val lines = calculateLineLimits(text, offset, methodStartOffset, methodEndOffset, useSnippets)

        val prefixText = collectInitialPrefix(text, offset, lines.first)
        val suffixText = collectInitialSuffix(text, offset, lines.second)

        return CompletionContextResult(prefixText, suffixText)
    }

    
    /**
     * Keeps the partial caret line plus up to maxLines whole lines above it by cutting after the
     * (maxLines+1)-th newline found scanning backward. For example, maxLines 2 on "a\nb\nc\nd"
     * with the caret at the end gives "b\nc\nd". With fewer newlines, everything before the caret
     * is returned.
     */
    fun collectInitialPrefix(text: String, offset: Int, maxLines: Int): String {
        if (offset <= 0 || text.isEmpty()) return ""
        val beforeCaret = text.substring(0, offset.coerceAtMost(text.length))
        var newlineCount = 0
        var startIndex = 0
        for (i in beforeCaret.length - 1 downTo 0) {
            if (beforeCaret[i] == '\n') {
                newlineCount++
                if (newlineCount > maxLines) {
                    startIndex = i + 1
                    break
                }
            }
        }
        return beforeCaret.substring(startIndex)
    }

    
    /**
     * Keeps the rest of the caret line and the following lines up to and including the maxLines-th
     * newline. For example, maxLines 2 on "x\ny\nz" from offset 0 gives "x\ny\n". A negative
     * offset counts as 0.
     */
    fun collectInitialSuffix(text: String, offset: Int, maxLines: Int): String {
        if (offset >= text.length || text.isEmpty()) return ""

        val afterCaret = text.substring(offset.coerceAtLeast(0))
        var newlineCount = 0
        var endIndex = afterCaret.length
        for (i in afterCaret.indices) {
            if (afterCaret[i] == '\n') {
                newlineCount++
                if (newlineCount >= maxLines) {
                    endIndex = i + 1
                    break
                }
            }
        }
        return afterCaret.substring(0, endIndex)
    }

    
    /**
     * Each side is trimmed to whole lines, so it may come out shorter than its budget.
     */
    fun buildCompletionContextByBudget(
        text: String,
        offset: Int,
        prefixCharBudget: Int,
        suffixCharBudget: Int
    ): CompletionContextResult {
        val prefix = collectPrefixByCharBudget(text, offset, prefixCharBudget)
        val suffix = collectSuffixByCharBudget(text, offset, suffixCharBudget)
        return CompletionContextResult(prefix, suffix)
    }

    /**
     * Takes the last charBudget characters before the caret and drops a partial first line. For
     * example, "abc\ndef" with offset 7 and budget 5 gives the window "c\ndef" and returns "def".
     * A window with no newline that does not reach the text start returns empty, even if it holds
     * the caret line.
     */
    fun collectPrefixByCharBudget(text: String, offset: Int, charBudget: Int): String {
        if (offset <= 0 || text.isEmpty() || charBudget <= 0) return ""
        val endIndex = offset.coerceAtMost(text.length)
        val startIndex = (endIndex - charBudget).coerceAtLeast(0)

        val chunk = text.substring(startIndex, endIndex)

        if (startIndex == 0 || text[startIndex - 1] == '\n') {
            return chunk
        }
        val firstNewline = chunk.indexOf('\n')
        if (firstNewline < 0) return ""
        return chunk.substring(firstNewline + 1)
    }

    /**
     * Mirrors the prefix rule by cutting after the window's last newline unless the window reaches
     * the text end. For example, "ab\ncd\nef" from offset 0 with budget 5 gives "ab\n".
     */
    fun collectSuffixByCharBudget(text: String, offset: Int, charBudget: Int): String {
        if (offset >= text.length || text.isEmpty() || charBudget <= 0) return ""
        val startIndex = offset.coerceAtLeast(0)
        val endIndex = (startIndex + charBudget).coerceAtMost(text.length)

        val chunk = text.substring(startIndex, endIndex)

        if (endIndex == text.length) {
            return chunk
        }
        val lastNewline = chunk.lastIndexOf('\n')
        if (lastNewline < 0) return ""
        return chunk.substring(0, lastNewline + 1)
    }

    private fun calculateLineLimits(
        documentText: String,
        offset: Int,
        methodBodyStartOffset: Int?,
        methodBodyEndOffset: Int?,
        hasReferencedFile: Boolean
    ): Pair<Int, Int> {
        if (!hasReferencedFile) {
            return MAX_PREFIX_LINES to MAX_SUFFIX_LINES
        }

        if (methodBodyStartOffset != null && methodBodyEndOffset != null) {
            // Line numbers are the newline counts before each offset, so all three share
            // zero-based numbering.
            val cursorLine = countNewlines(documentText, 0, offset)
            val methodStartLine = countNewlines(documentText, 0, methodBodyStartOffset)
            val methodEndLine = countNewlines(documentText, 0, methodBodyEndOffset)

            val linesFromStart = cursorLine - methodStartLine
            val linesToEnd = methodEndLine - cursorLine

            if (linesFromStart in 0..<MAX_PREFIX_LINES + 1 && linesToEnd in 0..<MAX_SUFFIX_LINES + 1) {
                return max(linesFromStart, MIN_PREFIX_LINES) to max(linesToEnd, MIN_SUFFIX_LINES)
            }
        }

        return MIN_PREFIX_LINES to MIN_SUFFIX_LINES
    }

    /**
     * The end is clamped into the text but the start is not; the only caller passes 0.
     */
    private fun countNewlines(documentText: String, start: Int, end: Int): Int {
        var count = 0
        val safeEnd = end.coerceIn(0, documentText.length)
        for (i in start until safeEnd) {
            if (documentText[i] == '\n') count++
        }
        return count
    }

    /**
     * Returns null when there is no project, no PSI file, no ClassSignatureProvider for the file's
     * language, or no enclosing method. PSI is read inside runReadAction.
     */
    fun getMethodBounds(editor: Editor, offset: Int): TextRange? {
        val project: Project = editor.project ?: return null
        return runReadAction {
            val psiFile: PsiFile = PsiDocumentManager.getInstance(project).getPsiFile(editor.document) ?: return@runReadAction null
            val signatureProvider: ClassSignatureProvider = ClassSignatureProvider.forLanguage(psiFile.language) ?: return@runReadAction null
            val containingMethod = signatureProvider.getContainingMethod(psiFile, offset)
            containingMethod?.textRange
        }
    }

    
    /**
     * Lengths are characters, despite the token names. Snippets are added in iterator order and
     * the loop stops at the first one that does not fit. For example, budget 1000 with lengths
     * 400, 500 and 200 keeps the first two.
     */
    private fun collectSnippets(
        first: FileWithRagSource,
        iterator: Iterator<FileWithRagSource>,
        charBudget: Int
    ): List<FileWithRagSource> {
        val firstTokens = first.file.content.length
        if (firstTokens > charBudget) return emptyList()

        val referencedFiles = mutableListOf(first)
        var accumulatedTokens = firstTokens
        while (iterator.hasNext() && accumulatedTokens < charBudget) {
            val next = iterator.next()
            val nextTokens = next.file.content.length
            if (accumulatedTokens + nextTokens > charBudget) break
            referencedFiles.add(next)
            accumulatedTokens += nextTokens
        }
        return referencedFiles
    }

    /**
     * Only Exception subclasses become failures; Errors propagate.
     */
    private inline fun <T> runCatchingNonControl(block: () -> T): Result<T> {
        return try {
            Result.success(block())
        } catch (e: Exception) {
            // Preserve coroutine/control-flow semantics; never convert ControlFlowException into Result.failure
            if (e is ControlFlowException || e is CancellationException) throw e
            Result.failure(e)
        }
    }
}
