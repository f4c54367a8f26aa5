/*
 * Shows a proposed text change inside an editor. showDiffInEditor replaces the document with the
 * right text. For each diff fragment it marks the inserted range in green and shows the removed
 * left text as a grey read-only inlay. Each fragment becomes a DiffBlock that holds its
 * highlighter and inlay, and the finished list goes to onComplete.
 */
package com.syderix.sberai.inline

import com.intellij.diff.fragments.DiffFragment
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.diff.DiffColors
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.editor.colors.EditorFontType
import com.intellij.openapi.editor.markup.HighlighterTargetArea
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Ref
import com.intellij.ui.JBColor
import com.intellij.util.ui.JBUI
import com.syderix.sberai.inline.ui.EditorComponentInlaysManager
import javax.swing.JTextArea

/**
 * Left is the old text and right the new one; a fragment's offsets 1 index into left and its
 * offsets 2 index into right.
 */
data class DiffRequest (
    val left: String,
    val right: String,
    val fragments: List<DiffFragment>,
) {


    /**
     * Highlights the inserted range with the inserted-diff colour at layer 3500 and puts a thin
     * green mark on the error stripe.
     */
    private fun addHighlighter(editor: Editor, start: Int, end: Int): RangeHighlighter {
        val highlighter = editor.markupModel.addRangeHighlighter(
            DiffColors.DIFF_INSERTED, start, end,
            3500, HighlighterTargetArea.EXACT_RANGE
        )

        highlighter.errorStripeMarkColor = JBColor(0x00AA00, 0x008800)
        highlighter.isThinErrorStripeMark = true

        return highlighter
    }


    /**
     * Builds a non-editable text area in the editor's plain font with the deleted-diff background
     * and inserts it as a component inlay at offset. It returns null when deletedText is empty,
     * and the caller then puts the gutter icon on the highlighter instead.
     */
    private fun addOldTextInlay(
        editor: Editor,
        offset: Int,
        deletedText: String,
        showAbove: Boolean,
        gutterRenderer: DiffGutterRenderer,
    ): Inlay<*>? {
        // trim a trailing newline:
        val fixedText = if (deletedText.endsWith("\n")) deletedText.dropLast(1) else deletedText

        if (deletedText.isEmpty()) {
            return null
        }

        val textArea = JTextArea(fixedText)
        textArea.isEditable = false
        textArea.background = DiffColors.DIFF_DELETED.defaultAttributes.backgroundColor
        textArea.foreground = JBColor.GRAY
        textArea.border = JBUI.Borders.empty(0, 0, 0, 10)
        textArea.lineWrap = false
        textArea.wrapStyleWord = false
        textArea.font = editor.colorsScheme.getFont(EditorFontType.PLAIN)

        textArea.putClientProperty("AuxEditorComponent", true)

        val inlayModel = EditorComponentInlaysManager.from(editor)

        return inlayModel.insert(
            offset,
            textArea,
            showAbove,
            false,
            gutterRenderer
        )
    }

    fun showDiffInEditor(
        editor: Editor,
        project: Project,
        onAcceptReject: (block: DiffBlock, isAccepted: Boolean) -> Unit,
        onComplete: (List<DiffBlock>) -> Unit,
    ) {
        // Runs later on the UI thread. The document is swapped to right inside a write command
        // first, because every highlight and inlay offset that follows is in right's coordinates.
        ApplicationManager.getApplication().invokeLater {
            WriteCommandAction.runWriteCommandAction(project) {
                editor.document.setText(right)
            }

            val result = ArrayList<DiffBlock>()

            for (f in fragments) {
                val diffBlockRef = Ref<DiffBlock>()

                // The renderer is built before its DiffBlock exists, so it reads the block through
                // the Ref, which is filled in below; a click rejects that block.
                val gutterRenderer = DiffGutterRenderer {
                    diffBlockRef.get().acceptOrReject(false)
                }

                // A pure deletion at the very end of right (right length 10, offsets 10..10) gets
                // a leading newline, and its inlay is placed below rather than above because
                // nothing of right follows.
                val atEnd = (f.startOffset2 == f.endOffset2) && f.startOffset2 == right.length
                val deletedText = (if (atEnd) "\n" else "") + left.substring(f.startOffset1, f.endOffset1)

                // draw new green line
                val highlighter = addHighlighter(editor, f.startOffset2, f.endOffset2)

                // add our deleted line inlay
                // add above if there is more below
                val inlay: Inlay<*>? = addOldTextInlay(
                    editor, f.startOffset2, deletedText,
                    right.length > f.startOffset2,
                    gutterRenderer
                )

                // Add gutter icon only if there is no inlay:
                if (inlay == null) {
                    // set gutter renderer on the highlighter
                    highlighter.gutterIconRenderer = gutterRenderer
                }


                val diffBlock = DiffBlock(editor, project, deletedText, highlighter, inlay, onAcceptReject)
                diffBlockRef.set(diffBlock)
                result.add(diffBlock)
            }

            // Reversed, so the list runs from the last fragment to the first.
            result.reverse()

            onComplete(result)
        }
    }

}
