// Stand-in for the IntelliJ Platform: an editor is a JTextArea kept in step with its document.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.*
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.colors.EditorColorsScheme
import com.intellij.openapi.editor.colors.EditorFontType
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.event.*
import com.intellij.openapi.editor.ex.*
import com.intellij.openapi.editor.highlighter.EditorHighlighter
import com.intellij.openapi.editor.markup.*
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Point
import java.awt.Rectangle
import java.awt.event.FocusEvent
import java.awt.event.FocusListener
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.ScrollPaneConstants
import javax.swing.SwingUtilities
import javax.swing.event.CaretEvent as SwingCaretEvent

open class EditorImpl(
    final override val document: Document,
    final override val project: Project?,
    final override val isViewer: Boolean,
    final override val editorKind: EditorKind = EditorKind.UNTYPED,
) : UserDataHolderBase(), EditorEx {
    override val disposable: Disposable = Disposer.newDisposable("editor")
    private val area = JTextArea(document.text)
    private var syncing = false
    private val focusListeners = CopyOnWriteArrayList<FocusChangeListener>()
    private val caretListeners = CopyOnWriteArrayList<CaretListener>()
    private val selectionListeners = CopyOnWriteArrayList<SelectionListener>()
    private var file: VirtualFile? = null
    private var disposedFlag = false
    private val docListener = object : DocumentListener {
        override fun documentChanged(event: DocumentEvent) {
            markupModel.allHighlighters.forEach { (it as? EditorMarkupModelImpl.Highlighter)?.shift(event) }
            inlays.forEach { it.offset = shift(it.offset, event, !it.relatesToPrecedingText) }
            if (syncing) return
            if (SwingUtilities.isEventDispatchThread()) sync {
                runCatching { area.replaceRange(event.newFragment.toString(), event.offset, event.offset + event.oldLength) }
                    .onFailure { area.text = document.text }
            } else SwingUtilities.invokeLater { sync { if (area.text != document.text) area.text = document.text } }
        }
    }

    final override val scrollPane = JScrollPane(area)
    private val panel = JPanel(BorderLayout()).apply { add(scrollPane, BorderLayout.CENTER) }
    override val component: JComponent get() = panel
    override val contentComponent: JComponent get() = area
    override var headerComponent: JComponent? = null
        set(value) {
            field?.let(panel::remove)
            field = value
            value?.let { panel.add(it, BorderLayout.NORTH) }
            panel.revalidate()
        }
    /**
     * The editor keeps a copy of the global scheme made at construction, so later changes to the
     * global scheme do not reach it. In IntelliJ, the editor's scheme delegates to the global one.
     */
    override val colorsScheme: EditorColorsScheme = EditorColorsManager.getInstance().globalScheme.clone()
    override val settings = EditorSettings()
    override var highlighter: EditorHighlighter = com.intellij.openapi.editor.ex.util.LexerEditorHighlighter()
    override val isDisposed: Boolean get() = disposedFlag
    override val lineHeight: Int get() = area.getFontMetrics(area.font).height
    override val ascent: Int get() = area.getFontMetrics(area.font).ascent
    override val virtualFile: VirtualFile? get() = file ?: com.intellij.openapi.fileEditor.FileDocumentManager.getInstance().getFile(document)
    override val backgroundColor: Color get() = area.background
    override var isVerticalScrollbarVisible: Boolean
        get() = scrollPane.verticalScrollBarPolicy == ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS
        set(value) {
            scrollPane.verticalScrollBarPolicy = if (value) ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS else ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED
        }

    init {
        area.isEditable = !isViewer
        // Shift+Enter starts a new line, as in the IDE's editor (a plain text area binds only Enter)
        area.inputMap.put(javax.swing.KeyStroke.getKeyStroke("shift ENTER"), javax.swing.text.DefaultEditorKit.insertBreakAction)
        // The text area's font is taken once here, so later changes to the scheme's font do not
        // change it.
        area.font = colorsScheme.getFont(EditorFontType.PLAIN)
        document.addDocumentListener(docListener, disposable)
        area.document.addDocumentListener(object : javax.swing.event.DocumentListener {
            override fun insertUpdate(e: javax.swing.event.DocumentEvent) = push()
            override fun removeUpdate(e: javax.swing.event.DocumentEvent) = push()
            override fun changedUpdate(e: javax.swing.event.DocumentEvent) {}
        })
        area.addFocusListener(object : FocusListener {
            override fun focusGained(e: FocusEvent) = (focusListeners + EditorFactory.getInstance().focusListeners()).forEach { it.focusGained(this@EditorImpl) }
            override fun focusLost(e: FocusEvent) = (focusListeners + EditorFactory.getInstance().focusListeners()).forEach { it.focusLost(this@EditorImpl) }
        })
        var lastSelection = TextRange(0, 0)
        area.addCaretListener { _: SwingCaretEvent ->
            val event = CaretEvent(this, caretModel.currentCaret)
            caretListeners.forEach { it.caretPositionChanged(event) }
            val range = TextRange(selectionModel.selectionStart, selectionModel.selectionEnd)
            if (range != lastSelection) {
                val old = lastSelection
                lastSelection = range
                selectionListeners.forEach { it.selectionChanged(SelectionEvent(this, old, range)) }
            }
        }
    }

    private fun push() {
        if (syncing) return
        val newText = area.text
        val old = document.text
        if (newText == old) return
        var start = 0
        while (start < minOf(old.length, newText.length) && old[start] == newText[start]) start++
        var oldEnd = old.length
        var newEnd = newText.length
        while (oldEnd > start && newEnd > start && old[oldEnd - 1] == newText[newEnd - 1]) { oldEnd--; newEnd-- }
        sync { ApplicationManager.getApplication().runWriteAction(Runnable { document.replaceString(start, oldEnd, newText.substring(start, newEnd)) }) }
    }

    private inline fun sync(action: () -> Unit) {
        syncing = true
        try { action() } finally { syncing = false }
    }

    private fun runOnEdt(action: () -> Unit) = if (SwingUtilities.isEventDispatchThread()) action() else SwingUtilities.invokeLater(action)

    fun release() {
        disposedFlag = true
        Disposer.dispose(disposable)
    }

    override fun setFile(vFile: VirtualFile?) { file = vFile }
    override fun setShowPlaceholderWhenFocused(show: Boolean) {}
    override var isEmbeddedIntoDialogWrapper = false
    override fun setContextMenuGroupId(groupId: String?) {}
    /**
     * The placeholder is shown only as the text area's tooltip and is never drawn inside the empty
     * editor, as IntelliJ does. Placeholder focus behaviour and the context menu group are
     * ignored.
     */
    override fun setPlaceholder(text: CharSequence?) { area.toolTipText = text?.toString() }
    val placeholder: CharSequence? get() = area.toolTipText
    override fun addFocusListener(listener: FocusChangeListener) { focusListeners.add(listener) }
    override fun addFocusListener(listener: FocusChangeListener, parentDisposable: Disposable) {
        focusListeners.add(listener)
        Disposer.register(parentDisposable) { focusListeners.remove(listener) }
    }

    private fun clamp(offset: Int) = offset.coerceIn(0, area.document.length)

    override fun offsetToLogicalPosition(offset: Int): LogicalPosition {
        val line = document.getLineNumber(offset)
        return LogicalPosition(line, offset - document.getLineStartOffset(line))
    }

    /**
     * There is no folding or soft wrapping, so a visual position is always the logical one.
     */
    override fun offsetToVisualPosition(offset: Int): VisualPosition = offsetToLogicalPosition(offset).let { VisualPosition(it.line, it.column) }

    override fun logicalPositionToOffset(pos: LogicalPosition): Int {
        if (pos.line >= document.lineCount) return document.textLength
        return minOf(document.getLineStartOffset(pos.line) + pos.column, document.getLineEndOffset(pos.line))
    }

    override fun logicalPositionToXY(pos: LogicalPosition): Point =
        runCatching { area.modelToView2D(clamp(logicalPositionToOffset(pos))).bounds.location }.getOrNull() ?: Point(0, pos.line * lineHeight)

    override fun visualPositionToXY(pos: VisualPosition): Point = logicalPositionToXY(LogicalPosition(pos.line, pos.column))

    /**
     * This stub has only one caret, which is the model itself. moveToOffset called off the event
     * thread is queued, so an offset read just after it may still be the old one. IntelliJ moves
     * the caret at once.
     */
    override val caretModel: CaretModel = object : CaretModel, Caret {
        override val editor: Editor get() = this@EditorImpl
        override val offset: Int get() = area.caretPosition
        override val logicalPosition: LogicalPosition get() = offsetToLogicalPosition(offset)
        override val currentCaret: Caret get() = this
        override val primaryCaret: Caret get() = this
        override fun moveToOffset(offset: Int) = runOnEdt { area.caretPosition = clamp(offset) }
        override fun addCaretListener(listener: CaretListener) { caretListeners.add(listener) }
        override fun addCaretListener(listener: CaretListener, parentDisposable: Disposable) {
            caretListeners.add(listener)
            Disposer.register(parentDisposable) { caretListeners.remove(listener) }
        }
        override fun removeCaretListener(listener: CaretListener) { caretListeners.remove(listener) }
    }

    override val selectionModel: SelectionModel = object : SelectionModel {
        override val editor: Editor get() = this@EditorImpl
        override val selectedText: String? get() = area.selectedText
        override val selectionStart: Int get() = area.selectionStart
        override val selectionEnd: Int get() = area.selectionEnd
        override fun hasSelection() = area.selectionEnd > area.selectionStart
        // JTextArea.select leaves the caret at the end of the range. In IntelliJ, setSelection
        // does not move the caret.
        override fun setSelection(startOffset: Int, endOffset: Int) = runOnEdt { area.select(clamp(startOffset), clamp(endOffset)) }
        override fun removeSelection() = runOnEdt { area.select(area.caretPosition, area.caretPosition) }
        override fun addSelectionListener(listener: SelectionListener) { selectionListeners.add(listener) }
        override fun removeSelectionListener(listener: SelectionListener) { selectionListeners.remove(listener) }
    }

    override val scrollingModel: ScrollingModel = object : ScrollingModel {
        override val visibleArea: Rectangle get() = scrollPane.viewport.viewRect
        // There is no animated scrolling, so this is simply the current visible area.
        override fun getVisibleAreaOnScrollingFinished(): Rectangle = visibleArea
        override val horizontalScrollOffset: Int get() = scrollPane.viewport.viewPosition.x
        override val verticalScrollOffset: Int get() = scrollPane.viewport.viewPosition.y
        // The scroll type is ignored: the caret is only made visible and never centred, unlike
        // ScrollType.CENTER in IntelliJ.
        override fun scrollToCaret(scrollType: ScrollType) = scrollTo(caretModel.logicalPosition, scrollType)
        override fun scrollTo(pos: LogicalPosition, scrollType: ScrollType) = runOnEdt {
            runCatching { area.modelToView2D(clamp(logicalPositionToOffset(pos)))?.bounds?.let(area::scrollRectToVisible) }
        }
        override fun scrollVertically(scrollOffset: Int) = runOnEdt { scrollPane.viewport.viewPosition = Point(horizontalScrollOffset, scrollOffset) }
        override fun addVisibleAreaListener(listener: VisibleAreaListener) {
            // The event's old rectangle is always null here, and it fires on every viewport
            // change.
            scrollPane.viewport.addChangeListener { listener.visibleAreaChanged(VisibleAreaEvent(this@EditorImpl, null, visibleArea)) }
        }
        // This does nothing, so a listener added above stays registered. IntelliJ removes it.
        override fun removeVisibleAreaListener(listener: VisibleAreaListener) {}
    }

    /** An offset after a change: moved with the text after it, or to the change's start when its text was removed. */
    private fun shift(o: Int, e: DocumentEvent, movesRight: Boolean): Int = when {
        o < e.offset || (o == e.offset && !movesRight) -> o
        o >= e.offset + e.oldLength -> o + e.newLength - e.oldLength
        else -> e.offset
    }

    override val markupModel: EditorMarkupModel = EditorMarkupModelImpl()

    private inner class EditorMarkupModelImpl : EditorMarkupModel {
        private val highlighters = CopyOnWriteArrayList<RangeHighlighter>()
        override var isErrorStripeVisible = false
        override val allHighlighters: Array<RangeHighlighter> get() = highlighters.toTypedArray()
        // The layer and target area are ignored. Of the attributes, only the background colour is
        // painted, as a Swing highlight. Foreground, font and effects are not drawn, as they are
        // in IntelliJ.
        override fun addRangeHighlighter(startOffset: Int, endOffset: Int, layer: Int, textAttributes: TextAttributes?, targetArea: HighlighterTargetArea): RangeHighlighter =
            Highlighter(startOffset, endOffset, layer, textAttributes).also { highlighters.add(it) }
        override fun addRangeHighlighter(textAttributesKey: TextAttributesKey?, startOffset: Int, endOffset: Int, layer: Int, targetArea: HighlighterTargetArea): RangeHighlighter =
            addRangeHighlighter(startOffset, endOffset, layer, colorsScheme.getAttributes(textAttributesKey), targetArea)
        override fun removeHighlighter(rangeHighlighter: RangeHighlighter) = rangeHighlighter.dispose()
        override fun removeAllHighlighters() = highlighters.toList().forEach { it.dispose() }

        inner class Highlighter(override var startOffset: Int, override var endOffset: Int, override val layer: Int, private val attrs: TextAttributes?) : RangeHighlighter {
            fun shift(e: DocumentEvent) { startOffset = shift(startOffset, e, true); endOffset = maxOf(startOffset, shift(endOffset, e, false)) }
            private val tag: Any? = attrs?.backgroundColor?.let { bg ->
                runCatching { area.highlighter.addHighlight(clamp(startOffset), clamp(endOffset), javax.swing.text.DefaultHighlighter.DefaultHighlightPainter(bg)) }.getOrNull()
            }
            override val isValid: Boolean get() = this in highlighters && endOffset <= document.textLength
            /**
             * The error stripe mark, gutter icon and custom renderer are only stored: nothing
             * draws them, and isErrorStripeVisible has no effect either.
             */
            override var errorStripeMarkColor: Color? = null
            override var isThinErrorStripeMark = false
            override var gutterIconRenderer: GutterIconRenderer? = null
            override var customRenderer: CustomHighlighterRenderer? = null
            override fun getTextAttributes(scheme: EditorColorsScheme?): TextAttributes? = attrs
            override fun dispose() {
                highlighters.remove(this)
                tag?.let { area.highlighter.removeHighlight(it) }
            }
        }
    }

    override val foldingModel: FoldingModelEx = object : FoldingModelEx {
        // This stub has no fold regions. Batch operations run at once, and folding listeners are
        // never registered or called.
        override val allFoldRegions: Array<FoldRegion> get() = emptyArray()
        override fun runBatchFoldingOperation(operation: Runnable) = operation.run()
        override fun addListener(listener: FoldingListener, parentDisposable: Disposable) {}
    }

    override val inlayModel: InlayModel = object : InlayModel {
        // This stub never adds an inline inlay and always returns null. IntelliJ adds one at the
        // offset.
        override fun <T : EditorCustomElementRenderer> addInlineElement(offset: Int, relatesToPrecedingText: Boolean, renderer: T): Inlay<T>? = null
        // showAbove and priority are ignored. Block inlays are only kept in a list, and their
        // renderers are never painted.
        override fun <T : EditorCustomElementRenderer> addBlockElement(offset: Int, relatesToPrecedingText: Boolean, showAbove: Boolean, priority: Int, renderer: T): Inlay<T>? =
            BlockInlay(offset, relatesToPrecedingText, renderer).also { inlays.add(it) }
    }

    private val inlays = CopyOnWriteArrayList<BlockInlay<*>>()

    /** A block inlay: it keeps its offset as the text around it changes, and is valid until disposed. */
    private inner class BlockInlay<T : EditorCustomElementRenderer>(override var offset: Int, val relatesToPrecedingText: Boolean, override val renderer: T) : Inlay<T> {
        override val editor: Editor get() = this@EditorImpl
        override val isValid: Boolean get() = this in inlays
        override val bounds: Rectangle get() = Rectangle(0, logicalPositionToXY(offsetToLogicalPosition(offset)).y, renderer.calcWidthInPixels(this), renderer.calcHeightInPixels(this))
        // update and repaint do nothing here, and the bounds always start at x 0.
        override fun update() {}
        override fun repaint() {}
        override fun dispose() { inlays.remove(this) }
    }

    override val gutterComponentEx: EditorGutterComponentEx = object : EditorGutterComponentEx() {
        // This stub ignores the flag, and the gutter paints nothing of its own.
        override fun setPaintBackground(value: Boolean) {}
    }
}
