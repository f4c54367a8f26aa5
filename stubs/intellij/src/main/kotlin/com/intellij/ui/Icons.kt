// Stand-in for the IntelliJ Platform: icons of com.intellij.ui.
package com.intellij.ui

import java.awt.BasicStroke
import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import javax.swing.Icon

open class AnimatedIcon : Icon {
    override fun getIconWidth() = 16
    override fun getIconHeight() = 16

    /** A spinner: an arc whose position follows the clock; components showing it repaint as they update. */
    override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
        val g2 = g.create() as Graphics2D
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            g2.color = Color.GRAY
            g2.stroke = BasicStroke(2f)
            val start = ((System.currentTimeMillis() / 4) % 360).toInt()
            g2.drawArc(x + 2, y + 2, 12, 12, -start, 270)
        } finally {
            g2.dispose()
        }
        c?.let { javax.swing.Timer(100) { _ -> it.repaint() }.apply { isRepeats = false }.start() }
    }

    class Default : AnimatedIcon()
}

/** [icon] painted centered in a box of the given size. */
open class SizedIcon(private val icon: Icon, private val width: Int, private val height: Int) : Icon {
    override fun getIconWidth() = width
    override fun getIconHeight() = height
    override fun paintIcon(c: Component?, g: Graphics?, x: Int, y: Int) =
        icon.paintIcon(c, g, x + (width - icon.iconWidth) / 2, y + (height - icon.iconHeight) / 2)
}
