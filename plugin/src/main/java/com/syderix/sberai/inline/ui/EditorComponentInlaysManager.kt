// Shows Swing components as block inlays between editor lines, one manager per editor.
package com.syderix.sberai.inline.ui

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorCustomElementRenderer
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.editor.event.VisibleAreaListener
import com.intellij.openapi.editor.markup.GutterIconRenderer
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import java.awt.Graphics
import java.awt.Rectangle
import javax.swing.JComponent

/**
 * The constructor is private, so instances come only from from().
 */
class EditorComponentInlaysManager private constructor(private val editor: Editor) {

    /**
     * Returns null when the inlay model refuses the block element. Otherwise the component becomes
     * a child of the editor's content component, placed at the inlay and tied to its life;
     * disposing the returned inlay is what removes it.
     */
    fun insert(
        offset: Int,
        component: JComponent,
        showAbove: Boolean,
        relatesToPrecedingText: Boolean = false,
        gutterRenderer: GutterIconRenderer? = null,
    ): Inlay<*>? {
        val renderer = ComponentRenderer(component, gutterRenderer)
        val inlay = editor.inlayModel.addBlockElement(offset, relatesToPrecedingText, showAbove, 0, renderer) ?: return null
        val content = editor.contentComponent
        content.add(component)
        // The inlay may have no bounds yet, in which case the first paint places the component.
        inlay.bounds?.let { component.bounds = Rectangle(it.x, it.y, component.preferredSize.width, component.preferredSize.height) }
        (component as? VisibleAreaListener)?.let { editor.scrollingModel.addVisibleAreaListener(it) }
        // Runs when the inlay is disposed, as openInlineChat's onClose does: it detaches the
        // listener and the component, and revalidate and repaint clear the space it took.
        Disposer.register(inlay) {
            (component as? VisibleAreaListener)?.let { editor.scrollingModel.removeVisibleAreaListener(it) }
            content.remove(component)
            content.revalidate()
            content.repaint()
        }
        return inlay
    }

    private class ComponentRenderer(val component: JComponent, val gutter: GutterIconRenderer?) : EditorCustomElementRenderer {
        /**
         * The inlay's size follows the component's preferred size, so a taller panel pushes the
         * lines below it down.
         */
        override fun calcWidthInPixels(inlay: Inlay<*>) = component.preferredSize.width
        override fun calcHeightInPixels(inlay: Inlay<*>) = component.preferredSize.height
        override fun calcGutterIconRenderer(inlay: Inlay<*>) = gutter

        /**
         * Each repaint moves the component to the inlay's current region, so it follows scrolling
         * and edits above it; the width stays preferred, the height is the region's.
         */
        override fun paint(inlay: Inlay<*>, g: Graphics, targetRegion: Rectangle, textAttributes: TextAttributes) {
            // The component paints itself; the inlay only reserves its place between the lines.
            component.setBounds(targetRegion.x, targetRegion.y, component.preferredSize.width, targetRegion.height)
        }
    }

    companion object {
        private val KEY = Key.create<EditorComponentInlaysManager>("TellaVan.EditorComponentInlaysManager")

        /**
         * The first call for an editor creates the manager and stores it on the editor under KEY;
         * later calls return that instance.
         */
        fun from(editor: Editor): EditorComponentInlaysManager =
            KEY.get(editor) ?: EditorComponentInlaysManager(editor).also { KEY.set(editor, it) }
    }
}
