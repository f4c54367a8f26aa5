// Stand-in for the IntelliJ Platform: small Swing helpers of util.ui.
package com.intellij.util.ui

import java.awt.AlphaComposite
import java.awt.Component
import java.awt.Composite
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Image
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import javax.swing.BoxLayout
import javax.swing.Icon
import javax.swing.JPanel
import javax.swing.SwingUtilities
import javax.swing.tree.TreePath

object EDT {
    @JvmStatic fun isCurrentThreadEdt(): Boolean = SwingUtilities.isEventDispatchThread()
    @JvmStatic fun assertIsEdt() { check(isCurrentThreadEdt()) { "Access is allowed from the event dispatch thread only" } }
}

object GraphicsUtil {
    class AAConfig(private val g: Graphics2D, private val hint: Any?) {
        /**
         * Only the antialiasing hint is put back; the stroke-control hint set by setupAAPainting
         * stays, while the platform's handle restores every hint it saved.
         */
        fun restore() = g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, hint)
    }

    @JvmStatic fun setupAAPainting(g: Graphics): AAConfig {
        val g2 = g as Graphics2D
        val old = g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING)
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_NORMALIZE)
        return AAConfig(g2, old)
    }

    class Restore(private val g: Graphics2D, private val old: Composite) {
        fun restore() { g.composite = old }
    }

    /** Paints with [alpha] until the returned handle is restored. */
    @JvmStatic fun paintWithAlpha(g: Graphics, alpha: Float): Restore {
        val g2 = g as Graphics2D
        val old: Composite = g2.composite
        g2.composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha.coerceIn(0f, 1f))
        return Restore(g2, old)
    }
}

object MacUIUtil {
    /**
     * Always false in this stub, on macOS too, where the platform's value can be true.
     */
    @JvmField val USE_QUARTZ: Boolean = false
}

object ImageUtil {
    @JvmStatic fun toBufferedImage(image: Image): BufferedImage {
        if (image is BufferedImage) return image
        val out = BufferedImage(maxOf(1, image.getWidth(null)), maxOf(1, image.getHeight(null)), BufferedImage.TYPE_INT_ARGB)
        out.createGraphics().apply { drawImage(image, 0, 0, null); dispose() }
        return out
    }
}

object SwingHelper {
    /**
     * The alignment argument is ignored here and in newVerticalPanel, so children keep their own
     * alignment, unlike the platform helper, which applies it to each child.
     */
    @JvmStatic fun newHorizontalPanel(verticalAlignment: Float, vararg children: Component?): JPanel =
        JPanel().apply { layout = BoxLayout(this, BoxLayout.X_AXIS); children.filterNotNull().forEach { add(it) } }

    @JvmStatic fun newVerticalPanel(horizontalAlignment: Float, vararg children: Component?): JPanel =
        JPanel().apply { layout = BoxLayout(this, BoxLayout.Y_AXIS); children.filterNotNull().forEach { add(it) } }
}

/** A FlowLayout whose preferred size wraps the components into rows that fit the parent's width. */
open class WrapLayout(align: Int = LEFT, hgap: Int = 5, vgap: Int = 5) : FlowLayout(align, hgap, vgap) {
    override fun preferredLayoutSize(target: java.awt.Container): Dimension = wrapped(target) { it.preferredSize }
    override fun minimumLayoutSize(target: java.awt.Container): Dimension = wrapped(target) { it.minimumSize }.apply { width -= hgap + 1 }

    private fun wrapped(target: java.awt.Container, of: (Component) -> Dimension): Dimension = synchronized(target.treeLock) {
        var maxWidth = target.width.takeIf { it > 0 } ?: Int.MAX_VALUE
        val i = target.insets
        maxWidth -= i.left + i.right + hgap * 2
        var width = 0
        var height = 0
        var rowWidth = 0
        var rowHeight = 0
        for (c in target.components.filter { it.isVisible }) {
            val d = of(c)
            if (rowWidth + d.width > maxWidth && rowWidth > 0) {
                width = maxOf(width, rowWidth); height += rowHeight + vgap; rowWidth = 0; rowHeight = 0
            }
            if (rowWidth != 0) rowWidth += hgap
            rowWidth += d.width
            rowHeight = maxOf(rowHeight, d.height)
        }
        width = maxOf(width, rowWidth); height += rowHeight
        Dimension(width + i.left + i.right + hgap * 2, height + i.top + i.bottom + vgap * 2)
    }
}

abstract class JBScalableIcon : Icon

/** A colour swatch of colorWidth x colorHeight centred in a width x height icon. */
open class ColorIcon(private val w: Int, private val h: Int, private val cw: Int, private val ch: Int, val iconColor: java.awt.Color, private val border: Boolean, private val arc: Int) : JBScalableIcon() {
    override fun getIconWidth() = w
    override fun getIconHeight() = h
    override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
        val g2 = g.create() as Graphics2D
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        val px = x + (w - cw) / 2; val py = y + (h - ch) / 2
        g2.color = iconColor; g2.fillRoundRect(px, py, cw, ch, arc, arc)
        if (border) { g2.color = iconColor.darker(); g2.drawRoundRect(px, py, cw - 1, ch - 1, arc, arc) }
        g2.dispose()
    }
}

interface EditableTreeModel {
    fun addNode(parentOrNeighbour: TreePath?): TreePath?
    fun removeNode(path: TreePath?)
    fun removeNodes(path: Collection<TreePath?>?)
    fun moveNodeTo(parentOrNeighbour: TreePath?)
}
