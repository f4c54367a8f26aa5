/*
 * A JPanel that fades its whole painted output, children included, by painting through a
 * source-over composite scaled by alpha; any value below 1 triggers the fade.
 */
package com.syderix.sberai.widget.common

import java.awt.AlphaComposite
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.LayoutManager
import javax.swing.JPanel

open class GrayablePanel(layout: LayoutManager? = null) : JPanel(layout) {

    open var alpha: Float = 1.0f
        set(value) {
            // Clamps, so 1.5 becomes 1.0 and -0.2 becomes 0.0.
            field = value.coerceIn(0f, 1f)
            repaint()
        }

    override fun paint(g: Graphics) {
        if (alpha < 1.0f) {
            val g2d = g as? Graphics2D
            if (g2d == null) {
                // Without Graphics2D no composite can be set, so the panel paints fully opaque.
                super.paint(g)
                return
            }
            val originalComposite = g2d.composite
            g2d.composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha)
            super.paint(g2d)
            // Restores the composite so later painting with the same Graphics is not faded.
            g2d.composite = originalComposite
        } else {
            super.paint(g)
        }
    }
}
