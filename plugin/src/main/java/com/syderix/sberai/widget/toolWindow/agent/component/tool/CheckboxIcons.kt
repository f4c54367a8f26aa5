// The filled checkbox icons of the to-do list: a dot for a task in progress, a check mark for a done one.
package com.syderix.sberai.widget.toolWindow.agent.component.tool

import com.intellij.util.ui.JBScalableIcon
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints

/**
 * Paints a rounded square filled with color and a white mark on top; this base class draws a check
 * mark. The size is reported unscaled, and createCheckboxIcon scales the icon through
 * JBUIScale.scaleIcon.
 */
internal open class WithColor(private val size: Int, protected val color: Color, private val arcSize: Int) : JBScalableIcon() {
    override fun getIconWidth(): Int = size
    override fun getIconHeight(): Int = size

    override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
        // A copy of the Graphics is used so the antialiasing hint, colors and stroke set here do
        // not leak into the caller's Graphics. The finally block disposes the copy.
        val g2 = g.create() as Graphics2D
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            g2.color = color
            g2.fillRoundRect(x, y, size, size, arcSize, arcSize)
            // Every mark, in this class and in subclasses, is drawn in white over the fill.
            g2.color = Color.WHITE
            paintMark(g2, x, y, size)
        } finally {
            g2.dispose()
        }
    }

    protected open fun paintMark(g: Graphics2D, x: Int, y: Int, size: Int) {
        g.stroke = BasicStroke(size / 8f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
        // The stroke and points use integer division. For size 14 the stroke is 1.75 and the
        // points are (x+3, y+7), (x+5, y+9) and (x+10, y+4), which gives a short stroke down and
        // then a long one up to the right.
        g.drawPolyline(intArrayOf(x + size / 4, x + size * 5 / 12, x + size * 3 / 4), intArrayOf(y + size / 2, y + size * 2 / 3, y + size / 3), 3)
    }
}

internal class DotWithColor(size: Int, color: Color, arcSize: Int) : WithColor(size, color, arcSize) {
    override fun paintMark(g: Graphics2D, x: Int, y: Int, size: Int) {
        // The oval's diameter is size minus twice size/3, so the dot stays centred. For size 14
        // that is a 6×6 dot at offset 4, leaving 4 pixels on each side.
        g.fillOval(x + size / 3, y + size / 3, size - 2 * (size / 3), size - 2 * (size / 3))
    }
}
