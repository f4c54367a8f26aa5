/*
 * Runs after an accepted inline completion has been inserted: it optionally deletes the rest of
 * the caret line, runs the default insertion steps and auto-import, and fires an
 * accepted-telemetry event. When a project and a file path exist, it then records the change for
 * attribution. A document snapshot taken before the trimming goes to the checkpoint service
 * together with the final text. The change recorder gets text widened by buildTelemetryInsertion
 * to the full lines the insertion touches.
 */
package com.tellavan.completion.insert

import com.tellavan.completion.TellavanInlineCompletionEventListener
import com.tellavan.completion.INLINE_COMPLETION_VARIANT_DATA_KEY
import com.intellij.codeInsight.inline.completion.DefaultInlineCompletionInsertHandler
import com.intellij.codeInsight.inline.completion.InlineCompletionInsertEnvironment
import com.intellij.codeInsight.inline.completion.elements.InlineCompletionElement
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Document
import com.intellij.openapi.util.TextRange
import com.syderix.sberai.completion.lang.CompletionLanguageSupport
import com.syderix.sberai.metrics.commitcontrib.AiChangeEventRecorder
import com.syderix.sberai.metrics.gitai.GitAiCheckpointService
import com.syderix.sberai.service.logging.model.telemetry.CompletionTelemetry
import com.syderix.sberai.service.logging.model.telemetry.CompletionTelemetryEventPayload
import com.syderix.sberai.service.settings.AppSettingsState
import com.syderix.sberai.util.string.StringUtils

object TellaVanInlineCompletionInsertHandler : DefaultInlineCompletionInsertHandler() {

    override fun afterInsertion(
        environment: InlineCompletionInsertEnvironment,
        elements: List<InlineCompletionElement>,
    ) {
        val editor = environment.editor
        val document = editor.document

        // Taken before the deletion below, so the checkpoint service sees the text as the platform
        // left it; when this is null, the checkpoint recording further down is skipped.
        val before = GitAiCheckpointService.captureIfActive(document)

        // Whole-line replacement drops the rest of the caret line
        val offset = editor.caretModel.offset
        val lineEnd = document.getLineEndOffset(document.getLineNumber(offset))
        if (AppSettingsState.getInstance().isWholeLineReplacement) {
            // For example, with the caret at 10 and the line ending at 18, eight characters are
            // removed.
            document.deleteString(offset, lineEnd)
        }


        TellavanInlineCompletionEventListener.onInsert(environment)
        super.afterInsertion(environment, elements)
        // Imports are fixed only within environment.insertedRange, after the default handler has
        // run.
        performAutoImport(environment)
        CompletionTelemetry.fireAccepted(toTelemetry(elements))

        val project = editor.project
        val virtualFile = environment.file.virtualFile
        // Telemetry has already fired at this point; only the two attribution recorders below need
        // a project and a file path.
        if (project == null || virtualFile == null) return

        if (before != null) {
            project.service<GitAiCheckpointService>().recordInlineCompletion(
                filePath = virtualFile.path,
                textAfterPlatformInsert = before,
                insertedRange = environment.insertedRange,
                finalText = document.immutableCharSequence,
                modelId = INLINE_COMPLETION_VARIANT_DATA_KEY.get(environment)?.second?.modelId,
            )
        }

        // The document is already trimmed here, so the suffix found for a whole-line replacement
        // would be empty anyway; the flag forces it to be empty.
        val lineAwareInsertion = buildTelemetryInsertion(
            document = document,
            insertedRange = environment.insertedRange,
            insertedText = elements.joinToString("") { it.text },
            isWholeLineReplacement = AppSettingsState.getInstance().isWholeLineReplacement,
        )
        AiChangeEventRecorder.recordInlineCompletion(
            project = project,
            filePath = virtualFile.path,
            insertedText = lineAwareInsertion.text,
            isPartial = lineAwareInsertion.isPartial,
        )
    }

    /**
     * text is the full lines the insertion spans; isPartial is true when non-blank text sits
     * beside the insertion on those lines.
     */
    internal data class TelemetryInsertion(val text: String, val isPartial: Boolean)

    /**
     * Widens the inserted range to line bounds. For example, on the line "val a = " with "foo()"
     * inserted at its end, the prefix is "val a = ", which is not blank, so isPartial is true. The
     * suffix passes through StringUtils.formatEndingWithSmartReplacement before being joined.
     */
    internal fun buildTelemetryInsertion(
        document: Document,
        insertedRange: TextRange,
        insertedText: String,
        isWholeLineReplacement: Boolean,
    ): TelemetryInsertion {
        /**
         * The start line and the end line are found separately, so a multi-line insertion covers
         * everything from the first line's start to the last line's end.
         */
        val lineStart = document.getLineStartOffset(document.getLineNumber(insertedRange.startOffset))
        val lineEnd = document.getLineEndOffset(document.getLineNumber(insertedRange.endOffset))
        val prefix = document.getText(TextRange(lineStart, insertedRange.startOffset))
        val suffix = document.getText(TextRange(insertedRange.endOffset, lineEnd))
            .takeIf { !isWholeLineReplacement } ?: ""
        return TelemetryInsertion(
            text = prefix + StringUtils.formatEndingWithSmartReplacement(insertedText, suffix),
            isPartial = prefix.isNotBlank() || suffix.isNotBlank(),
        )
    }

    private fun performAutoImport(environment: InlineCompletionInsertEnvironment) {
        val language = environment.file.language
        val langSupport = CompletionLanguageSupport.get(language)
        langSupport?.importHandler?.fixImports(environment.file, environment.editor, environment.insertedRange)
    }

    private fun toTelemetry(
        elements: List<InlineCompletionElement>,
    ): CompletionTelemetryEventPayload {
        val text = elements.joinToString("") { it.text }
        return CompletionTelemetryEventPayload(text.length, StringUtils.countLines(text))
    }
}
