/*
 * Opens the inline chat at the selection or the caret. openInlineChat records the selection's line
 * range, inserts an InlineChatPanel as an inlay at the start of the first selected line, and then
 * creates the InlineChat attached to the editor. The listener is built before the panel, inlay and
 * chat exist, so it reaches them through Refs that are read when a callback runs. The chat's
 * onClose disposes the inlay, and onFinish tells the panel that the response ended. The file also
 * holds a per-editor opt-out flag and a helper that restores a selection within document bounds.
 */
package com.syderix.sberai.inline

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Key
import com.syderix.sberai.util.openapi.EditorUtils
import com.intellij.ide.IdeEventQueue
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.editor.SelectionModel
import com.intellij.openapi.editor.colors.EditorFontType
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Ref
import com.syderix.sberai.api.TellaVanClientService
import com.syderix.sberai.inline.ui.EditorComponentInlaysManager
import com.syderix.sberai.util.Language
import com.syderix.sberai.util.document.DocumentUtils
import com.syderix.sberai.widget.inline.chat.InlineChatPanel
import java.awt.event.ComponentEvent
import kotlin.math.max

object InlineChatUtils {

    /**
     * Only the value true disables the chat; an absent or false flag leaves it enabled.
     */
    val DISABLE_INLINE_CHAT: Key<Boolean> = Key.create("tellavan.DISABLE_INLINE_CHAT")

    /**
     * Terminal editors never get the inline chat.
     */
    fun isEnabled(editor: Editor): Boolean =
        !EditorUtils.isTerminal(editor) && DISABLE_INLINE_CHAT.get(editor) != true

    fun disable(editor: Editor) {
        DISABLE_INLINE_CHAT[editor] = true
    }
}

/**
 * Returns null when there is no project, the editor is disabled, or the document has no backing
 * file; popups are already closed before that last check.
 */
fun openInlineChat(project: Project?, editor: Editor): InlineChatRef? {
    if (project == null) return null
    if (!InlineChatUtils.isEnabled(editor)) return null

    IdeEventQueue.getInstance().popupManager.closeAllPopups()

    val manager = EditorComponentInlaysManager.from(editor)

    val selection = editor.selectionModel
    val doc = editor.document

    // Without a selection, both values equal the caret offset.
    val savedSelectionStart: Int = selection.selectionStart
    val savedSelectionEnd: Int = selection.selectionEnd

    val startSelectionLine: Int = doc.getLineNumber(savedSelectionStart)
    val endSelectionLine: Int = doc.getLineNumber(savedSelectionEnd)

    val startSelectionLineOffset: Int = doc.getLineStartOffset(startSelectionLine)
    val endSelectionLineOffset: Int = doc.getLineEndOffset(endSelectionLine)

    // Column of the selection start in its line: a line starting at 200 with selection start 212
    // gives 12.
    val relativeSelectionStartOffset: Int = max(0, savedSelectionStart - startSelectionLineOffset)
    // With a selection, the length runs from the first line's start to the last line's end, so
    // whole lines are sent: start 200 and end 260 give 60. Without one it is 0, and restart then
    // uses the caret column instead.
    val relativeSelectionEndOffset: Int =
        if (selection.hasSelection()) max(0, endSelectionLineOffset - startSelectionLineOffset) else 0

    val language =
        Language.fromVirtualFile(FileDocumentManager.getInstance().getFile(doc) ?: return null)

    // The panel is indented to the first line: its indentation count times the width of a space in
    // the plain editor font, so 8 at 7px gives 56px.
    val startIndent: Int = DocumentUtils.getLineIndentation(doc, startSelectionLine)
    val indentSize: Int =
        editor.contentComponent
            .getFontMetrics(editor.colorsScheme.getFont(EditorFontType.PLAIN))
            .charWidth(' ')
    val panelLeftInset: Int = startIndent * indentSize

    // Refs let the listener and onClose reach objects created after them.
    val chatRef = Ref<InlineChat>()
    val blockRef = Ref<Inlay<*>>()
    val panelRef = Ref<InlineChatPanel>()

    val listener =
        object : InlineChatListener {
            override fun enter() {
                // The selection is dropped because the range is already captured in the offsets
                // passed to restart.
                selection.removeSelection()

                val chat = chatRef.get()
                val existingPanel = panelRef.get()
                val input = existingPanel?.rememberAndGetUserInput() ?: ""
                // If blockRef is empty, restart returns without sending anything.
                chat.restart(
                    userInput = input,
                    inlay = blockRef.get(),
                    lineOffset = relativeSelectionStartOffset,
                    selectionLength = relativeSelectionEndOffset,
                )
            }

            override fun cancel() {
                chatRef.get().rejectAll()
                // The saved range is clamped to the current document before it is selected again.
                selection.restoreSelection(savedSelectionStart, savedSelectionEnd)
            }

            override fun accept() {
                chatRef.get().acceptAll()
            }

            override fun reject() {
                chatRef.get().rejectAll()
            }
        }

    val panel =
        InlineChatPanel(
            project = project,
            editor = editor,
            leftInset = panelLeftInset,
            listener = listener,
        )
    panelRef.set(panel)

    // The inlay sits at the first selected line's start, and restart uses its offset as the base
    // of the edited range.
    val block = manager.insert(startSelectionLineOffset, panel, true)
    blockRef.set(block)

    panel.revalidate()
    panel.requestFocusForUserInput()

    // Hack:
    // repaint editor viewport...
    val scrollPane = (editor as? EditorImpl)?.scrollPane
    val viewPort = scrollPane?.viewport

    if (viewPort != null) {
        val viewPortResizedEvent =
            ComponentEvent(viewPort, ComponentEvent.COMPONENT_RESIZED)

        viewPort.dispatchEvent(viewPortResizedEvent)
    }

    /// ... and scroll to it
    panel.scrollToView()

    // Create and configure [InlineChat]
    val chat =
        InlineChat.create(
            project = project,
            editor = editor,
            language = language,
            chatService = { TellaVanClientService.client.chat() },
            onClose = { blockRef.get()?.let { inlay -> Disposer.dispose(inlay) } },
            onFinish = { panel.finish() },
        )

    chatRef.set(chat)

    return InlineChatRef(chat, blockRef.get())
}

/**
 * Clamps start to at least 0 and end to the document length, and selects only a non-empty range.
 * For example, 10..90 in a 50-character document becomes 10..50, while equal offsets leave no
 * selection.
 */
fun SelectionModel.restoreSelection(
    start: Int,
    end: Int,
) {
    val currentStart = if (start < 0) 0 else start

    val currentEnd =
        if (end > editor.document.textLength) {
            editor.document.textLength
        } else {
            end
        }

    if (currentEnd > currentStart) {
        setSelection(currentStart, currentEnd)
    }
}
