/*
 * Decides, after each document edit in the active editor, whether to request an inline completion
 * at the caret. documentChanged filters synchronously: bulk updates, deletions, edits with a
 * selection, pastes and some multi-character inserts stop early, and deletions also clear the
 * preview. Surviving edits schedule a later task that computes the offset and calls
 * shouldIgnoreChange. That check consults DocumentChangeHolder marks first, then settings, snooze,
 * mode, editor kind, write protection and the text around the caret, before
 * InlineCompletionHandler is called.
 */
package com.syderix.sberai.completion.inline.listeners

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorKind
import com.intellij.openapi.editor.EditorModificationUtil
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.syderix.sberai.completion.inline.CompletionPreviewProvider
import com.syderix.sberai.completion.inline.InlineCompletionHandler
import com.syderix.sberai.completion.lookup.listener.TellaVanLookupListener
import com.syderix.sberai.service.inline.InlineCompletionSnoozeService
import com.syderix.sberai.service.settings.AppSettingsState
import com.syderix.sberai.service.settings.model.Feature
import com.syderix.sberai.service.statistics.CharSource
import com.syderix.sberai.util.document.DocumentUtils

class TellaVanDocumentListener : DocumentListener {
    private val settings = AppSettingsState.getInstance()
    private val documentChangeHolder = DocumentChangeHolder.getInstance()

    override fun documentChanged(event: DocumentEvent) {
        if (event.document.isInBulkUpdate) return
        val editor = DocumentUtils.getActiveEditor(event.document) ?: return

        // Every other edit clears lookup history, even edits that end up requesting nothing.
        TellaVanLookupListener.clearHistory()

        // A pure deletion inserts nothing, so newLength is zero. Lookup history is already cleared
        // at this point; the preview is cleared too and no completion is requested.
        if (event.newLength <= 0) {
            CompletionPreviewProvider.clear(editor)
            return
        }

        val charSource = DocumentUtils.getCharSource(event)

        if (editor.selectionModel.hasSelection()) {
            return
        }

        // A multi-character insert on one line counts only when typed or inserted by TellaVan,
        // while a fragment containing a newline passes from any source.
        if (event.newLength > 1 && !event.newFragment.contains('\n') && !isUserOrTellaVan(charSource)) {
            return
        }

        // don't show completions after paste
        if (charSource == CharSource.PASTED) {
            return
        }

        // Deferred with invokeLater, so the caret offset is read when the task runs. In unit test
        // mode the inserted length is added, so a caret at 10 with a 3-character insert gives
        // offset 13.
        ApplicationManager.getApplication().invokeLater {
            val offset = editor.caretModel.offset +
                (if (ApplicationManager.getApplication().isUnitTestMode) event.newLength else 0)
            if (!shouldIgnoreChange(event, editor, offset)) {
                InlineCompletionHandler.INSTANCE.retrieveAndShowCompletion(editor, offset)
            }
        }
    }

    private fun isUserOrTellaVan(source: CharSource): Boolean =
        source == CharSource.GIGA_CODE || source == CharSource.KEYBOARD

    private fun shouldIgnoreChange(event: DocumentEvent, editor: Editor, offset: Int): Boolean {
        val document = event.document
        // Holder marks take priority over every later rule, so a do-not-ignore mark forces a
        // request even with autocompletion off. The stamp is read when the deferred task runs, so
        // another edit in between stops the mark from matching.
        if (documentChangeHolder.shouldNotIgnoreChange(document, document.modificationStamp)) return false
        if (documentChangeHolder.shouldIgnoreChange(document, document.modificationStamp)) return true

        if (!settings.autoCompletions) return true
        if (editor.project?.service<InlineCompletionSnoozeService>()?.isSnoozed == true) return true
        if (settings.mode != AppSettingsState.Mode.INLINE) return true
        if (editor.editorKind != EditorKind.MAIN_EDITOR && !ApplicationManager.getApplication().isUnitTestMode) return true

        // A write-protected editor, or a guarded range at the offset, is reported through
        // fireReadOnlyModificationAttempt and suppresses the request.
        if (!EditorModificationUtil.checkModificationAllowed(editor) || document.getRangeGuard(offset, offset) != null) {
            document.fireReadOnlyModificationAttempt()
            return true
        }

        val (lineBeforeCaret, lineAfterCaret) = DocumentUtils.getLinePartsAt(document, offset)

        // With BETTER_SINGLE_LINE on, only two rules decide. A tab right before the caret blocks
        // the request. So does non-blank text after the caret that does not start with a space and
        // is more than closing brackets or quotes with optional trailing punctuation.
        if (Feature.BETTER_SINGLE_LINE.isEnabled()) {
            if (lineBeforeCaret.lastOrNull() == '\t') {
                return true
            }

            // For example, text after the caret of ");" matches the pattern and allows a request,
            // while "foo)" does not match and blocks it.
            if (lineAfterCaret.isNotBlank()
                && lineAfterCaret.first() != ' '
                && !lineAfterCaret.trim().matches(Regex("\\s*[)}\\]\"'`]*\\s*[:{;,]?\\s*"))
            ) {
                return true
            }

            return false
        }

        // Without the feature, the request is skipped when the caret follows a tab, when a
        // one-line edit leaves a blank prefix, when two blank lines sit above after a newline
        // insert, or when the caret is mid-word.
        return lineBeforeCaret.lastOrNull() == '\t' ||
            (lineBeforeCaret.isBlank() && !Util.areChangesContainNewLine(event)) ||
            (DocumentUtils.areTwoLinesAboveBlank(document, offset) && Util.areChangesContainNewLine(event)) ||
            DocumentUtils.isInTheMiddleOfWord(document, offset)
    }

    object Util {
        fun areChangesContainNewLine(event: DocumentEvent): Boolean {
            return event.newFragment.toString().contains("\n")
        }
    }
}
