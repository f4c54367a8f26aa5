/*
 * Displays a file in an IntelliJ editor placed in a layered pane, with an optional overlay
 * component floated above it at the top-right corner. The layered pane has no layout manager, so a
 * resize listener sizes the editor to fill the pane and moves the overlay, at its preferred size,
 * into the corner. Each view call releases the previous editor before creating a new one, and
 * dispose releases the last one, so at most one editor is alive at a time.
 */
package com.syderix.sberai.widget.toolWindow.tests.tabs.controls

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.EditorFactory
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
import com.intellij.openapi.editor.Editor

class CodeViewerPanel(
    private val project: Project,
    val overlay: Component?
) : JPanel(BorderLayout()), Disposable {
    private var editor: Editor? = null
    private val layered = JLayeredPane()

    init {
        if(overlay != null) {
            // These bounds hold only until the first resize places the overlay.
            overlay.setBounds(0, 0, 100, 32)
            layered.add(overlay, JLayeredPane.PALETTE_LAYER, -1)
        }
        minimumSize = Dimension(100, 150)
        preferredSize = Dimension(200, 400)
        addComponentListener(object : ComponentAdapter() {
            override fun componentResized(e: ComponentEvent?) {
                val layeredPaneBounds = layered.bounds
                overlay?.let { o ->
                    val size = o.preferredSize
                    // Pins the overlay's right edge to the pane's right edge. With a pane at x 0
                    // and width 500, and an overlay preferring 120 by 30, the overlay lands at x
                    // 380, y 0.
                    o.setBounds(
                        Rectangle(
                            layeredPaneBounds.x + layeredPaneBounds.width - size.width,
                            layeredPaneBounds.y,
                            size.width,
                            size.height
                        )
                    )
                }
                resizeEditor()
            }
        })
        add(layered, BorderLayout.CENTER)
    }

    private fun resizeEditor() {
        editor?.let {
            val bounds = layered.bounds
            it.component.setSize(Dimension(bounds.width, bounds.height))
        }
    }

    private fun disposeEditor() {
        editor?.let {
            layered.remove(it.component)
            // An editor from EditorFactory must be released explicitly, because removing its
            // component from the pane is not enough.
            EditorFactory.getInstance().releaseEditor(it)
        }
        editor = null
    }

    fun view(file: VirtualFile?) {
        disposeEditor()
        val fileDocumentManager = FileDocumentManager.getInstance()
        // A null file, or a file with no document, leaves the pane empty once the old editor is
        // gone.
        file ?: return
        val document = fileDocumentManager.getDocument(file) ?: return

        editor = EditorFactory.getInstance()
            .createEditor(document, project, file, false).apply {
                settings.apply {
                    isVirtualSpace = false
                    isLineMarkerAreaShown = false
                    isIndentGuidesShown = true
                    isLineNumbersShown = true
                    isAutoCodeFoldingEnabled = false
                    isFoldingOutlineShown = false
                }
                scrollingModel.scrollToCaret(ScrollType.CENTER)
            }

        layered.add(editor!!.component, JLayeredPane.DEFAULT_LAYER, -1)
        // The new component has no size yet, so it is sized at once instead of waiting for the
        // next resize event.
        resizeEditor()
        invalidate()
    }

    override fun dispose() {
        disposeEditor()
    }
}
