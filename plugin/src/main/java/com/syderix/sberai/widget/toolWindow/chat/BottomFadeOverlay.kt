/*
 * Draws a gradient over the bottom strip of a scroll pane's viewport, fading content into the
 * panel background while more content lies below the visible area. Opacity grows with the distance
 * left to scroll and reaches full strength 65 scaled pixels from the end. A viewport change
 * listener repaints just that strip on each scroll or resize.
 */
package com.syderix.sberai.widget.toolWindow.chat

import com.intellij.ui.scale.JBUIScale
import com.syderix.sberai.widget.toolWindow.agent.UIUtils
import java.awt.Color
import java.awt.GradientPaint
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Rectangle
import javax.swing.JComponent
import javax.swing.JScrollPane
import javax.swing.SwingUtilities

/**
 * Transparent overlay painted near the lower edge of a scroll viewport.
 *
 * The gradient follows the current panel background and fades out only within the visible bottom area.
 */
internal class BottomFadeOverlay(private val scrollPane: JScrollPane) : JComponent() {
    init {
        isOpaque = false
        scrollPane.viewport.addChangeListener { repaintFade() }
    }

    /**
     * Reporting no hit area lets mouse events fall through to the components under the overlay.
     */
    override fun contains(x: Int, y: Int): Boolean = false

    override fun paintComponent(g: Graphics) {
        val opacity = opacity()
        if (opacity <= 0f) return

        val area = fadeArea() ?: return
        val background = UIUtils.panelBackground
        val g2 = g.create() as Graphics2D
        try {
            g2.paint = GradientPaint(
                0f,
                (area.y).toFloat(),
                background.withAlpha(0),
                0f,
                (area.y + area.height).toFloat(),
                background.withAlpha((opacity * 255).toInt()),
            )
            g2.fill(area)
        } finally {
            g2.dispose()
        }
    }

    private fun repaintFade() {
        val area = fadeArea() ?: return
        repaint(area.x, area.y, area.width, area.height)
    }

    private fun fadeArea(): Rectangle? {
        val viewport = scrollPane.viewport
        if (viewport.width <= 0 || viewport.height <= 0) return null

        val location = SwingUtilities.convertPoint(viewport, 0, 0, this)
        // The strip is 65 scaled pixels tall but never more than half the viewport, so an 80-pixel
        // viewport gets a 40-pixel strip.
        val height = minOf(JBUIScale.scale(65), viewport.height / 2)
        return Rectangle(location.x, location.y + viewport.height - height, viewport.width, height)
    }

    private fun opacity(): Float {
        val viewport = scrollPane.viewport
        val content = viewport.view ?: return 0f
        // Pixels of content still below the viewport: with content 1000 high, view position 900
        // and viewport 80, 20 remain, giving 20 / 65 ≈ 0.31 opacity (alpha 78) at scale 1.
        val distanceToBottom = content.height - viewport.viewPosition.y - viewport.height
        return (distanceToBottom.toFloat() / JBUIScale.scale(65)).coerceIn(0f, 1f)
    }

    private fun Color.withAlpha(alpha: Int): Color = Color(red, green, blue, alpha)
}
