/*
 * Wraps one child in a non-opaque panel whose top corners are rounded by arc and whose bottom edge
 * is square. paintComponent fills the full shape with the panel background. paintChildren then
 * paints the child clipped to the same shape inset by 2, and finally strokes a one-pixel border
 * inset by 1 that is left open along the bottom. Each step works on its own Graphics copy and
 * disposes it, so the clip and rendering hints do not leak into other painting.
 */
package com.syderix.sberai.widget.toolWindow.agent.component

import com.syderix.sberai.widget.toolWindow.agent.UIUtils
import java.awt.BasicStroke
import java.awt.BorderLayout
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.geom.Path2D
import javax.swing.JComponent
import javax.swing.JPanel

class TopRoundedPanel(
    child: JComponent,
    private val arc: Int
) : JPanel(BorderLayout()) {

    init {
        isOpaque = false
        add(child, BorderLayout.CENTER)
    }

    override fun paintComponent(g: Graphics) {
        val g2 = g.create() as Graphics2D
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g2.color = UIUtils.panelBackground
        g2.fill(createPanelPath(inset = 0f, includeBottom = true))
        g2.dispose()
    }

    override fun paintChildren(g: Graphics) {
        val childrenGraphics = g.create() as Graphics2D
        childrenGraphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        // The 2-pixel inset keeps the child inside the rounded corners and off the border line
        // drawn at inset 1.
        childrenGraphics.clip = createPanelPath(inset = 2f, includeBottom = true)
        super.paintChildren(childrenGraphics)
        childrenGraphics.dispose()

        val borderGraphics = g.create() as Graphics2D
        borderGraphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        borderGraphics.color = UIUtils.textInputBorderColor
        borderGraphics.stroke = BasicStroke(1f)
        // The border is drawn after the children so it sits on top; leaving the bottom open means
        // no line is drawn along the bottom edge.
        borderGraphics.draw(createPanelPath(inset = 1f, includeBottom = false))
        borderGraphics.dispose()
    }

    // Path with rounded top corners; left open at the bottom when includeBottom is false.
    private fun createPanelPath(inset: Float, includeBottom: Boolean): Path2D.Float =
        Path2D.Float().apply {
            val left = inset
            val top = inset
            val right = width - 1f - inset
            // With height 100: a closed path with inset 0 ends at 100, while an open path with
            // inset 1 ends at 98.
            val bottomInset = if (includeBottom) 0f else 1f
            val bottom = height - bottomInset - inset
            // The radius is capped at half the width so the two corners never overlap, and it is
            // clamped at 0 for tiny widths. For example, arc 12, width 15 and inset 0 give right
            // 14 and r 7.
            val r = minOf(arc.toFloat(), (right - left) / 2f).coerceAtLeast(0f)
            moveTo(left, bottom)
            lineTo(left, top + r)
            // A quadratic curve with its control point at the exact corner approximates the
            // rounded corner.
            quadTo(left, top, left + r, top)
            lineTo(right - r, top)
            quadTo(right, top, right, top + r)
            lineTo(right, bottom)
            if (includeBottom) {
                closePath()
            }
        }
}
