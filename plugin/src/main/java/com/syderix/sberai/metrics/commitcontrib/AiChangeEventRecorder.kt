/*
 * Turns AI edits into AiChangeEvent records and appends them to the project's
 * AiChangeEventLogService. Entry points take one of two paths. recordTextChange uses the inserted
 * and replaced text as given. recordDiffChange derives added and removed lines from before/after
 * content through computeDiff. Both paths check the COMMIT_AI_CONTRIBUTION feature, resolve the
 * file's git work tree with findGitRoot, store the path relative to that root, normalize lines
 * with LineNormalizer, and skip events left with no lines. Git roots are cached per directory in a
 * shared concurrent map, misses included.
 */
package com.syderix.sberai.metrics.commitcontrib

import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.syderix.sberai.agent.DiffToolCall
import com.syderix.sberai.service.settings.model.Feature
import com.syderix.sberai.util.PathUtils
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.eclipse.jgit.diff.DiffAlgorithm
import org.eclipse.jgit.diff.RawText
import org.eclipse.jgit.diff.RawTextComparator
import org.eclipse.jgit.storage.file.FileRepositoryBuilder

/**
 * Records AI-generated changes into the project's change event log.
 * Called from AI integration points (completion insert, agent apply, ask diff,
 * inline chat diff).
 */
object AiChangeEventRecorder {

    private val log = Logger.getInstance(AiChangeEventRecorder::class.java)

    /** Records an inline completion insertion (full or partial). */
    fun recordInlineCompletion(
        project: Project,
        filePath: String,
        insertedText: String,
        isPartial: Boolean = false
    ) {
        // Full and partial inserts differ only in the source tag; no replaced text is passed, so
        // removedLines ends up empty.
        recordTextChange(project, filePath, insertedText, null, if (isPartial) AiChangeSource.INLINE_PARTIAL else AiChangeSource.INLINE)
    }

    /** Records an Ask AI quick-apply (replaced code). */
    fun recordAskChange(
        project: Project,
        filePath: String,
        insertedText: String,
        removedText: String
    ) {
        recordTextChange(project, filePath, insertedText, removedText, AiChangeSource.ASK)
    }

    /** Records an Inline Chat quick-apply (replaced code). */
    fun recordInlineChatChange(
        project: Project,
        filePath: String,
        insertedText: String,
        removedText: String
    ) {
        recordTextChange(project, filePath, insertedText, removedText, AiChangeSource.INLINE_CHAT)
    }

    /** Records an Agent diff-apply via DiffToolCall. */
    fun recordAgentChange(project: Project, toolCall: DiffToolCall) {
        val filePath = PathUtils.toAbsoluteSystemIndependentPath(project, toolCall.filePath)
        // The tool call's path is made absolute first, because findGitRoot and relativePath work
        // on filesystem paths.
        recordDiffChange(project, filePath, toolCall.initialContent, toolCall.finalContent, AiChangeSource.AGENT)
    }

    /** Records an Ask AI diff-apply. */
    fun recordAskDiffChange(
        project: Project,
        filePath: String,
        oldContent: String,
        newContent: String
    ) {
        recordDiffChange(project, filePath, oldContent, newContent, AiChangeSource.ASK)
    }

    /** Records inserted text, and optionally the text it replaced, without diffing. */
    private fun recordTextChange(
        project: Project,
        filePath: String,
        insertedText: String,
        originalText: String?,
        source: AiChangeSource
    ) {
        // This is checked first, so when the feature is off no git lookup or logging happens.
        if (!Feature.COMMIT_AI_CONTRIBUTION.isEnabled()) return
        try {
            // Files outside any git work tree, or whose path cannot be made relative to it, are
            // skipped without logging.
            val repoRoot = findGitRoot(filePath) ?: return
            val relativePath = PathUtils.relativePath(repoRoot, filePath) ?: return

            val addedLines = LineNormalizer.normalizeLines(insertedText.lines())
            // A null originalText, as with inline completions, yields no removed lines.
            val removedLines = originalText?.let { LineNormalizer.normalizeLines(it.lines()) } ?: emptyList()

            // If both lists are empty after normalization, no event is appended.
            if (addedLines.isEmpty() && removedLines.isEmpty()) return

            val event = AiChangeEvent(
                id = UUID.randomUUID().toString(),
                timestamp = System.currentTimeMillis(),
                source = source,
                gitRootPath = repoRoot,
                filePath = relativePath,
                addedLines = addedLines,
                removedLines = removedLines
            )
            project.service<AiChangeEventLogService>().append(event)
        } catch (e: Exception) {
            // Any failure, including one from the log service, is only logged at warn level, so
            // the calling AI action is not interrupted.
            log.warn("Failed to record ${source.name.lowercase()} AI change event", e)
        }
    }

    /** Records a diff between before/after content. */
    private fun recordDiffChange(
        project: Project,
        filePath: String,
        beforeContent: String?,
        afterContent: String,
        source: AiChangeSource
    ) {
        if (!Feature.COMMIT_AI_CONTRIBUTION.isEnabled()) return
        try {
            val repoRoot = findGitRoot(filePath) ?: return
            val relativePath = PathUtils.relativePath(repoRoot, filePath) ?: return

            // For example, before "a\nb" and after "a\nc" gives added [c] and removed [b]; a null
            // before marks every line of after as added.
            val diff = computeDiff(beforeContent, afterContent)
            val addedLines = LineNormalizer.normalizeLines(diff.addedLines)
            val removedLines = LineNormalizer.normalizeLines(diff.removedLines)

            if (addedLines.isEmpty() && removedLines.isEmpty()) return

            val event = AiChangeEvent(
                id = UUID.randomUUID().toString(),
                timestamp = System.currentTimeMillis(),
                source = source,
                gitRootPath = repoRoot,
                filePath = relativePath,
                addedLines = addedLines,
                removedLines = removedLines
            )
            project.service<AiChangeEventLogService>().append(event)
        } catch (e: Exception) {
            log.warn("Failed to record ${source.name.lowercase()} AI change event", e)
        }
    }

    // ---- Diff engine ----

    internal data class DiffResult(
        val addedLines: List<String>,
        val removedLines: List<String>
    )

    /**
     * Computes added/removed lines using jgit's Myers diff.
     * Wraps strings in [RawText] and extracts added (B-only) and removed (A-only) lines.
     */
    internal fun computeDiff(before: String?, after: String): DiffResult {
        if (before == null) {
            // String.lines() splits on every line break, so "x\n" yields ["x", ""]; the trailing
            // empty entry is passed on to LineNormalizer.
            return DiffResult(addedLines = after.lines(), removedLines = emptyList())
        }

        /**
         * Both sides are encoded the same way, so RawText compares equal lines as equal bytes.
         */
        val aText = RawText(before.toByteArray(Charsets.UTF_8))
        val bText = RawText(after.toByteArray(Charsets.UTF_8))

        val diffAlgorithm = DiffAlgorithm.getAlgorithm(DiffAlgorithm.SupportedAlgorithm.MYERS)
        /**
         * RawTextComparator.DEFAULT compares lines exactly, so whitespace-only changes still count
         * as edits.
         */
        val edits = diffAlgorithm.diff(RawTextComparator.DEFAULT, aText, bText)

        /**
         * Each Edit covers [beginB, endB) in the new text and [beginA, endA) in the old; an insert
         * has an empty A range and a delete an empty B range, so a replacement feeds both lists.
         * Line order is kept, but which removed line pairs with which added line is lost.
         */
        val added = edits.flatMap { edit ->
            (edit.beginB until edit.endB).map { bText.getString(it) }
        }
        val removed = edits.flatMap { edit ->
            (edit.beginA until edit.endA).map { aText.getString(it) }
        }

        return DiffResult(addedLines = added, removedLines = removed)
    }

    // ---- Git root discovery ----

    private val gitRootCache = ConcurrentHashMap<String, String>()

    /**
     * Walks up the directory tree to find the nearest `.git` directory.
     * Results are cached by directory path.
     */
    internal fun findGitRoot(filePath: String): String? {
        val file = File(filePath)
        // A path that is not an existing directory is treated as a file and its parent is used; a
        // bare name with no parent returns null.
        val dir = if (file.isDirectory) file else file.parentFile ?: return null
        val dirPath = dir.path

        // Misses are cached as an empty string, so later lookups in the same directory skip the
        // filesystem search; nothing in this object removes entries. Under contention the lambda
        // may run more than once, but it yields the same root for a directory.
        return gitRootCache.getOrPut(dirPath) {
            try {
                // findGitDir searches from this directory upward; if no repository is found, build
                // fails and the catch caches an empty string as a miss.
                FileRepositoryBuilder()
                    .findGitDir(File(dirPath))
                    .build()
                    .use { repo -> repo.workTree?.absolutePath ?: "" }
            } catch (e: Exception) {
                log.debug("No git root found for $filePath")
                ""
            }
        }.takeIf { it.isNotEmpty() }
    }
}
