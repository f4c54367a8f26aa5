/*
 * Reports partial acceptance of inline suggestions, where the user inserts only the next word or
 * the next line. Each override records the document length and a checkpoint capture of the text,
 * then lets the default manager do the insertion. Only a Changed result leads to reporting, and
 * that reporting runs in a fixed order. First, the event listener is told about the partial
 * insert. Next, the inserted character count goes to telemetry. Last, the before and after text go
 * to the project's checkpoint service.
 */
package com.tellavan.completion

import com.intellij.codeInsight.inline.completion.InlineCompletionEvent
import com.intellij.codeInsight.inline.completion.suggestion.InlineCompletionSuggestionUpdateManager
import com.intellij.codeInsight.inline.completion.suggestion.InlineCompletionVariant
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.syderix.sberai.metrics.gitai.GitAiCheckpointService
import com.syderix.sberai.service.logging.model.telemetry.CompletionTelemetry
import com.syderix.sberai.service.logging.model.telemetry.CompletionTelemetryEventPayload

/**
 * Default [InlineCompletionSuggestionUpdateManager] with a partial-accept hook:
 * overrides [onInsertNextWord] / [onInsertNextLine] and, when the base manager
 * reports a changed suggestion, notifies
 * [com.tellavan.completion.TellavanInlineCompletionEventListener.onPartialInsert],
 * records telemetry for the inserted characters and reports the change to
 * [GitAiCheckpointService].
 */
object TellaVanInlineCompletionSuggestionUpdateManager : InlineCompletionSuggestionUpdateManager.Default() {
  override fun onInsertNextLine(
    event: InlineCompletionEvent.InsertNextLine,
    variant: InlineCompletionVariant.Snapshot,
  ): InlineCompletionSuggestionUpdateManager.UpdateResult {
    val editor = event.editor
    val document = editor.document
    // The length must be read before the super call, because the default manager inserts the text.
    // The difference afterwards is the inserted count: 120 before and 127 after gives 7.
    val beforeLen = document.textLength
    // Also taken before insertion. A null capture later makes recordGitAiPartialAccept return
    // without recording.
    val gitAiBeforeText = GitAiCheckpointService.captureIfActive(document)
    val result = super.onInsertNextLine(event, variant)

    // Any result other than Changed is returned unchanged and nothing is reported, so a keystroke
    // that did not advance the suggestion leaves no trace.
    if (result is InlineCompletionSuggestionUpdateManager.UpdateResult.Changed) {
      val insertedChars = document.textLength - beforeLen
      TellavanInlineCompletionEventListener.onPartialInsert(variant)
      fireAcceptedPartially(insertedChars)
      recordGitAiPartialAccept(editor, variant, gitAiBeforeText)
    }
    return result
  }

  override fun onInsertNextWord(
    event: InlineCompletionEvent.InsertNextWord,
    variant: InlineCompletionVariant.Snapshot,
  ): InlineCompletionSuggestionUpdateManager.UpdateResult {
    val editor = event.editor
    val document = editor.document
    val beforeLen = document.textLength
    val gitAiBeforeText = GitAiCheckpointService.captureIfActive(document)
    // Same sequence as onInsertNextLine, except that the default manager inserts only the next
    // word.
    val result = super.onInsertNextWord(event, variant)

    if (result is InlineCompletionSuggestionUpdateManager.UpdateResult.Changed) {
      val insertedChars = document.textLength - beforeLen
      TellavanInlineCompletionEventListener.onPartialInsert(variant)
      fireAcceptedPartially(insertedChars)
      recordGitAiPartialAccept(editor, variant, gitAiBeforeText)
    }
    return result
  }

  /**
   * Runs [superInsert] and, if it changed the suggestion, reports the partial
   * accept to the event listener, telemetry and git-ai checkpoints.
   */
  private inline fun handlePartialInsert(
    editor: Editor,
    variant: InlineCompletionVariant.Snapshot,
    superInsert: () -> InlineCompletionSuggestionUpdateManager.UpdateResult,
  ): InlineCompletionSuggestionUpdateManager.UpdateResult {
    val document = editor.document
    val beforeLen = document.textLength
    val gitAiBeforeText = GitAiCheckpointService.captureIfActive(document)
    val result = superInsert()
    val acceptsPartial = result is InlineCompletionSuggestionUpdateManager.UpdateResult.Changed
    if (acceptsPartial) {
      TellavanInlineCompletionEventListener.onPartialInsert(variant)
      fireAcceptedPartially(document.textLength - beforeLen)
      recordGitAiPartialAccept(editor, variant, gitAiBeforeText)
    }
    return result
  }

  /**
   * Records a partial inline acceptance in [GitAiCheckpointService] when the
   * document text actually changed since [beforeText] was captured.
   */
  private fun recordGitAiPartialAccept(
    editor: Editor,
    variant: InlineCompletionVariant.Snapshot,
    beforeText: CharSequence?,
  ) {
    // Nothing was captured before the insert, so there is no before-text to compare.
    if (beforeText == null) return
    val document = editor.document
    val afterText = document.immutableCharSequence
    // Compares content rather than length, so an edit that keeps the length is still noticed.
    // Identical text means there is nothing to record.
    if (beforeText.contentEquals(afterText)) return
    val project = editor.project ?: return
    // Editors without a project, and documents not backed by a file, are skipped silently.
    val file = FileDocumentManager.getInstance().getFile(document) ?: return
    // The model id comes from the completion stored in the variant's data under the shared key. It
    // stays null when the variant carries no such entry.
    val modelId = INLINE_COMPLETION_VARIANT_DATA_KEY.get(variant.data)?.second?.modelId
    project.service<GitAiCheckpointService>().recordPartialInlineAcceptance(file.path, beforeText, afterText, modelId)
  }

  /**
   * @param insertedChars how many characters were inserted by this
   *   partial-accept action
   */
  private fun fireAcceptedPartially(insertedChars: Int) {
    // A zero or negative difference sends no event, for example when the insert removed as much
    // text as it added. The payload pairs the character count with a count of 1.
    if (insertedChars > 0) {
      CompletionTelemetry.fireAcceptedPartially(CompletionTelemetryEventPayload(insertedChars, 1))
    }
  }
}
