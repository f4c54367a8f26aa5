// Stand-in for the IntelliJ Platform: an editor shows a document in a Swing component.
package com.intellij.openapi.editor

import com.intellij.openapi.editor.colors.EditorColorsScheme
import com.intellij.openapi.editor.highlighter.EditorHighlighter
import com.intellij.openapi.editor.markup.MarkupModel
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.vfs.VirtualFile
import java.awt.Point
import javax.swing.JComponent

interface Editor : UserDataHolder {
    val document: Document
    val isViewer: Boolean
    val component: JComponent
    val contentComponent: JComponent
    var headerComponent: JComponent?
    val caretModel: CaretModel
    val selectionModel: SelectionModel
    val scrollingModel: ScrollingModel
    val markupModel: MarkupModel
    val foldingModel: FoldingModel
    val inlayModel: InlayModel
    val colorsScheme: EditorColorsScheme
    val settings: EditorSettings
    val highlighter: EditorHighlighter
    val project: Project?
    val isDisposed: Boolean
    val lineHeight: Int
    val ascent: Int
    val editorKind: EditorKind
    val virtualFile: VirtualFile?
    fun offsetToLogicalPosition(offset: Int): LogicalPosition
    fun offsetToVisualPosition(offset: Int): VisualPosition
    fun logicalPositionToOffset(pos: LogicalPosition): Int
    fun logicalPositionToXY(pos: LogicalPosition): Point
    fun visualPositionToXY(pos: VisualPosition): Point
}

enum class EditorKind { UNTYPED, MAIN_EDITOR, CONSOLE, PREVIEW, DIFF }

enum class ScrollType { RELATIVE, CENTER, MAKE_VISIBLE, CENTER_UP, CENTER_DOWN }

data class LogicalPosition @JvmOverloads constructor(@JvmField val line: Int, @JvmField val column: Int, @JvmField val leansForward: Boolean = false)

data class VisualPosition @JvmOverloads constructor(@JvmField val line: Int, @JvmField val column: Int, @JvmField val leansRight: Boolean = false)
