// Stand-in for the IntelliJ Platform: the extended editor interfaces.
package com.intellij.openapi.editor.ex

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.FoldingModel
import com.intellij.openapi.editor.event.EditorEventMulticaster
import com.intellij.openapi.editor.highlighter.EditorHighlighter
import com.intellij.openapi.editor.markup.MarkupModel
import com.intellij.openapi.vfs.VirtualFile
import java.awt.Color
import javax.swing.JComponent
import javax.swing.JScrollPane

interface EditorEx : Editor {
    override var highlighter: EditorHighlighter
    override val foldingModel: FoldingModelEx
    val backgroundColor: Color
    val scrollPane: JScrollPane
    val disposable: Disposable
    var isVerticalScrollbarVisible: Boolean
    var isEmbeddedIntoDialogWrapper: Boolean
    val gutterComponentEx: EditorGutterComponentEx
    fun setFile(vFile: VirtualFile?)
    fun setShowPlaceholderWhenFocused(show: Boolean)
    fun setPlaceholder(text: CharSequence?)
    fun setContextMenuGroupId(groupId: String?)
    fun addFocusListener(listener: FocusChangeListener)
    fun addFocusListener(listener: FocusChangeListener, parentDisposable: Disposable)
    fun setBorder(border: javax.swing.border.Border?) { scrollPane.border = border }
}

interface FocusChangeListener {
    fun focusGained(editor: Editor) {}
    fun focusLost(editor: Editor) {}
}

interface EditorEventMulticasterEx : EditorEventMulticaster {
    fun addFocusChangeListener(listener: FocusChangeListener, parentDisposable: Disposable)
}

interface EditorMarkupModel : MarkupModel {
    var isErrorStripeVisible: Boolean
}

interface FoldingListener {
    fun onFoldRegionStateChange(region: com.intellij.openapi.editor.FoldRegion) {}
    fun onFoldProcessingEnd() {}
}

interface FoldingModelEx : FoldingModel {
    fun addListener(listener: FoldingListener, parentDisposable: Disposable)
}

abstract class EditorGutterComponentEx : JComponent() {
    abstract fun setPaintBackground(value: Boolean)
}
