/*
 * Displays one file in an embedded IntelliJ editor, with an optional overlay component floating
 * over its top-right corner. Both sit in a JLayeredPane, which places children only by explicit
 * bounds. A resize listener therefore moves the overlay and stretches the editor to fill the pane.
 * view swaps in a fresh editor after releasing the old one through EditorFactory, and dispose
 * releases the last one.
 */
package com.syderix.sberai.widget.toolWindow.tests.tabs.controls

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ScrollType
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.awt.BorderLayout
import java.awt.Component
import java.awt.Dimension
import java.awt.Rectangle
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import javax.swing.JLayeredPane
import javax.swing.JPanel

class CodeViewerPanel(
    private val project: Project,
    val overlay: Component?
) : JPanel(BorderLayout()), Disposable {
    private val layered = JLayeredPane()
    private var editor: Editor? = null

    init {
        overlay?.let {
            // Provisional bounds; the first resize moves the overlay to the corner using its
            // preferred size.
            it.bounds = Rectangle(0, 0, 100, 32)
            layered.add(it, JLayeredPane.PALETTE_LAYER, -1)
        }

        minimumSize = Dimension(100, 150)
        preferredSize = Dimension(200, 400)

        addComponentListener(object : ComponentAdapter() {
            override fun componentResized(e: ComponentEvent?) {
                val b = layered.bounds
                // Keep the overlay pinned to the top-right corner
                overlay?.let {
                    val s = it.preferredSize
                    it.bounds = Rectangle(b.x + b.width - s.width, b.y, s.width, s.height)
                }
                resizeEditor()
            }
        })
        add(layered, BorderLayout.CENTER)
    }

    private fun resizeEditor() {
        val b = layered.bounds
        editor?.component?.setSize(Dimension(b.width, b.height))
    }

    /**
     * Editors made by EditorFactory must be released explicitly, so each replacement and dispose
     * goes through here.
     */
    private fun disposeEditor() {
        editor?.let {
            layered.remove(it.component)
            EditorFactory.getInstance().releaseEditor(it)
        }
        editor = null
    }

    fun view(file: VirtualFile?) {
        disposeEditor()
        // A null file or one without a document leaves the panel empty, since the previous editor
        // is already gone.
        val doc = FileDocumentManager.getInstance().getDocument(file ?: return) ?: return
        // The false flag makes this an editable editor, not a read-only viewer.
        val editor = EditorFactory.getInstance().createEditor(doc, project, file, false)
        editor.settings.apply {
            isVirtualSpace = false
            isLineMarkerAreaShown = false
            isIndentGuidesShown = true
            isLineNumbersShown = true
            isAutoCodeFoldingEnabled = false
            isFoldingOutlineShown = false
        }
        editor.scrollingModel.scrollToCaret(ScrollType.CENTER)
        layered.add(editor.component, JLayeredPane.DEFAULT_LAYER, -1)
        this.editor = editor
        // Sized right away because swapping content fires no resize event.
        resizeEditor()
        invalidate()
    }

    override fun dispose() = disposeEditor()
}
