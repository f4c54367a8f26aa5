/*
 * Represents one inline edit in an editor: a highlighter over the inserted text and an optional
 * inlay showing the text it replaced. acceptOrReject only forwards the choice to onAcceptReject,
 * while handleAccept clears the inlay and highlight, and handleReject first deletes the inserted
 * range and puts deletedText back at the inlay offset, then clears the same UI. acceptedText
 * prefers the live highlighter range and falls back to a snapshot taken at construction.
 */
package com.syderix.sberai.inline

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.invokeLater
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.TextRange
import com.syderix.sberai.completion.inline.listeners.DocumentChangeHolder

class DiffBlock(
  private val editor: Editor,
  private val project: Project,
  val deletedText: String,
  private val newTextHighlighter: RangeHighlighter,
  private val deletionInlay: Inlay<*>?,
  private val onAcceptReject: (DiffBlock, Boolean) -> Unit
) {

  /**
   * Текст accepted-вставки берём из текущего highlighter-диапазона,
   * а если он недоступен — из снимка, сделанного при создании блока.
   */
  val acceptedText: String?
    get() = readAcceptedTextFromHighlighter() ?: acceptedTextSnapshot

  /**
   * Captured once at construction, while the highlighter still covers the inserted text, so
   * acceptedText has a fallback after the range is invalidated or collapses.
   */
  private val acceptedTextSnapshot: String? = readAcceptedTextFromHighlighter()

  /**
   * Генерирует событие accepted/rejected через callback.
   */
  fun acceptOrReject(accept: Boolean) = onAcceptReject(this, accept)

  /**
   * Проверяет, находится ли offset внутри или на границе accepted-диапазона.
   */
  fun isInside(offset: Int): Boolean {
    if (!newTextHighlighter.isValid) return false
    // Both ends are inclusive: for a range 10..25, offsets 10 and 25 both count as inside.
    return offset in newTextHighlighter.startOffset..newTextHighlighter.endOffset
  }

  /**
   * Убирает inlay удалённого текста и подсветку нового текста.
   */
  fun handleAccept() {
    clearEditorUI()
  }

  /**
   * Откатывает изменения и очищает UI редактора.
   */
  fun handleReject() {
    revert()
    clearEditorUI()
  }

  private fun clearEditorUI() {
    // On the dispatch thread the inlay is disposed at once; from any other thread the dispose is
    // queued with invokeLater.
    deletionInlay?.let { inlay ->
      if(ApplicationManager.getApplication().isDispatchThread) Disposer.dispose(inlay)
      else invokeLater { Disposer.dispose(inlay) }
    }
    removeHighlighter()
    refreshEditor()
  }

  private fun refreshEditor() = editor.contentComponent.run {
    revalidate()
    repaint()
  }

  private fun readAcceptedTextFromHighlighter(): String? {
    if (!newTextHighlighter.isValid) return null
    val start = newTextHighlighter.startOffset
    val end = newTextHighlighter.endOffset
    // An empty or inverted range yields null, which makes the acceptedText getter use the
    // snapshot.
    if (end <= start) return null
    return editor.document.getText(TextRange(start, end))
  }

  /**
   * Null when the document is not backed by a file.
   */
  val filePath: String?
    get() = FileDocumentManager.getInstance()
      .getFile(editor.document)
      ?.path

  private fun revert() {
    //Удаляю добавленное
    if (newTextHighlighter.isValid && newTextHighlighter.endOffset > newTextHighlighter.startOffset)
      WriteCommandAction.runWriteCommandAction(project) {
        editor.document.deleteString(newTextHighlighter.startOffset,
          newTextHighlighter.endOffset)
      }

    //Восстанавливаю удаленное
    if (deletedText.isNotEmpty() && deletionInlay != null)
      WriteCommandAction.runWriteCommandAction(project) {
        //Текст вставляется в документ редактора, которому принадлежит inlay

        deletionInlay.editor.document.insertString(deletionInlay.offset, deletedText)

        // The stamp is read after insertString, so it marks the document state produced by this
        // reinsert.
        service<DocumentChangeHolder>().ignoreChangeFor(
          deletionInlay.editor.document,
          deletionInlay.editor.document.modificationStamp
        )
      }

  }

  private fun removeHighlighter() {
    editor.markupModel.removeHighlighter(newTextHighlighter)
  }
}
