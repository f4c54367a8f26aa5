/*
 * Text-only Swing button with a filled, rounded background and a hit area limited to that rounded
 * shape. Its size is fixed once in init from font metrics and padding, so later text or font
 * changes don't resize it. The mouse listener swaps the background to one brighter step on hover
 * and two on press, repainting each time. Exit and release both restore the base color. A click
 * also sends telemetry when the optional supplier returns data.
 */
package com.syderix.sberai.widget.common.button

import com.intellij.util.ui.UIUtil
import com.syderix.sberai.service.logging.send
import com.syderix.sberai.widget.action.telemetry.TelemetryData
import com.syderix.sberai.widget.toolWindow.chat.util.ChatUtils
import java.awt.Color
import java.awt.Cursor
import java.awt.Dimension
import java.awt.FontMetrics
import java.awt.Graphics
import java.awt.Insets
import java.awt.Shape
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.geom.RoundRectangle2D
import javax.swing.JButton
import javax.swing.border.EmptyBorder

class TextButton(
    text: String,
    private val radius: Int = 16,
    padding: Int = 8,
    val color: Color? = null,
    invoke: (() -> TelemetryData?)? = null,
) : JButton(text) {
    /**
     * Cached rounded shape used only for hit testing in contains.
     */
    private var shape: Shape? = null

    init {
        isBorderPainted = true
        isOpaque = false
        this.isContentAreaFilled = false
        cursor = Cursor(Cursor.HAND_CURSOR)
        border = EmptyBorder(Insets(padding, padding, padding, padding))
        background = color ?: ChatUtils.COMPONENT_BACKGROUND_COLOR
        font = UIUtil.getLabelFont()
        invoke?.let { t -> addActionListener { t()?.let { (tag, data) -> send(tag, data) } } }

        // Calculate preferred size based on text length
        val fm: FontMetrics = getFontMetrics(font)
        val textWidth: Int = fm.stringWidth(text)
        val textHeight: Int = fm.height
        // Width uses three padding units against two for height: 50 px of text with padding 8
        // gives 74 px.
        val buttonWidth = textWidth + padding * 3
        val buttonHeight = textHeight + padding * 2
        preferredSize = Dimension(buttonWidth, buttonHeight)
        // The maximum equals the preferred size, so layouts that honor maximum size won't stretch
        // the button.
        maximumSize = Dimension(buttonWidth, buttonHeight)

        addMouseListener(object : MouseAdapter() {
            override fun mouseEntered(e: MouseEvent) {
                background = (color ?: ChatUtils.COMPONENT_BACKGROUND_COLOR).brighter()
                repaint()
            }

            override fun mouseExited(e: MouseEvent) {
                background = color ?: ChatUtils.COMPONENT_BACKGROUND_COLOR
                repaint()
            }

            override fun mousePressed(e: MouseEvent) {
                background = (color ?: ChatUtils.COMPONENT_BACKGROUND_COLOR).brighter().brighter()
                repaint()
            }

            // Release restores the base color even while the cursor is still over the button, so
            // the hover tint returns only on the next enter.
            override fun mouseReleased(e: MouseEvent) {
                background = color ?: ChatUtils.COMPONENT_BACKGROUND_COLOR
                repaint()
            }
        })
    }

    override fun paintComponent(g: Graphics) {
        // Paint the rounded button
        background = background ?: color ?: ChatUtils.COMPONENT_BACKGROUND_COLOR
        g.color = background
        g.fillRoundRect(0, 0, width, height, radius, radius)
        // With content-area fill off, super draws only the label, on top of the rounded fill.
        super.paintComponent(g)
        g.color = foreground
    }

    override fun contains(x: Int, y: Int): Boolean {
        // Rebuilt from the current width and height when absent or when its bounds differ from the
        // component's.
        if (shape == null || (shape?.bounds != bounds)) {
            shape = RoundRectangle2D.Float(
                0f, 0f,
                width - 1f, height - 1f,
                radius.toFloat(), radius.toFloat()
            )
        }
        // Points in the clipped corners return false, so clicks there don't reach the button.
        return shape?.contains(x.toDouble(), y.toDouble()) ?: false
    }
}
