// Stand-in for the IntelliJ Platform: the caret, selection, scrolling, folding and inlay models of an editor.
package com.intellij.openapi.editor

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.event.CaretListener
import com.intellij.openapi.editor.event.SelectionListener
import com.intellij.openapi.editor.event.VisibleAreaListener
import java.awt.Rectangle

interface Caret {
    val editor: Editor
    val offset: Int
    val logicalPosition: LogicalPosition
    fun moveToOffset(offset: Int)
}

interface CaretModel {
    val offset: Int
    val logicalPosition: LogicalPosition
    val currentCaret: Caret
    val primaryCaret: Caret
    fun moveToOffset(offset: Int)
    fun addCaretListener(listener: CaretListener)
    fun addCaretListener(listener: CaretListener, parentDisposable: Disposable)
    fun removeCaretListener(listener: CaretListener)
}

interface SelectionModel {
    val editor: Editor
    /**
     * getSelectedText(allCarets) below ignores its flag and returns this, unlike IntelliJ, which
     * joins every caret's selection when the flag is true.
     */
    val selectedText: String?
    fun getSelectedText(allCarets: Boolean): String? = selectedText
    val selectionStart: Int
    val selectionEnd: Int
    fun hasSelection(): Boolean
    fun setSelection(startOffset: Int, endOffset: Int)
    fun removeSelection()
    fun addSelectionListener(listener: SelectionListener)
    fun removeSelectionListener(listener: SelectionListener)
}

interface ScrollingModel {
    val visibleArea: Rectangle
    fun getVisibleAreaOnScrollingFinished(): Rectangle
    val horizontalScrollOffset: Int
    val verticalScrollOffset: Int
    fun scrollToCaret(scrollType: ScrollType)
    fun scrollTo(pos: LogicalPosition, scrollType: ScrollType)
    fun scrollVertically(scrollOffset: Int)
    fun addVisibleAreaListener(listener: VisibleAreaListener)
    fun removeVisibleAreaListener(listener: VisibleAreaListener)
}

interface FoldRegion {
    val startOffset: Int
    val endOffset: Int
    var isExpanded: Boolean
}

interface FoldingModel {
    val allFoldRegions: Array<FoldRegion>
    fun runBatchFoldingOperation(operation: Runnable)
}

interface Inlay<T : EditorCustomElementRenderer> : Disposable {
    val editor: Editor
    val renderer: T
    val offset: Int
    val bounds: Rectangle?
    val isValid: Boolean
    fun update()
    fun repaint()
}

interface InlayModel {
    fun <T : EditorCustomElementRenderer> addInlineElement(offset: Int, relatesToPrecedingText: Boolean, renderer: T): Inlay<T>?
    fun <T : EditorCustomElementRenderer> addBlockElement(offset: Int, relatesToPrecedingText: Boolean, showAbove: Boolean, priority: Int, renderer: T): Inlay<T>?
}
