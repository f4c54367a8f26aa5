// Stand-in for the IntelliJ Platform: painting helpers.
package com.intellij.ui.paint

import java.awt.BasicStroke
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.geom.RoundRectangle2D

object LinePainter2D {
    enum class StrokeType { CENTERED, INSIDE, CENTERED_CAPS_SQUARE }
}

enum class RectanglePainter2D {
    DRAW, FILL;

    fun paint(g: Graphics2D, x: Double, y: Double, width: Double, height: Double, arc: Double?, strokeType: LinePainter2D.StrokeType?, strokeWidth: Double, valueAA: Any?) {
        val g2 = g.create() as Graphics2D
        try {
            valueAA?.let { g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, it) }
            // Drawn without IntelliJ's snapping to device pixels; only INSIDE insets the outline
            // by half the stroke.
            val inset = if (this == DRAW && strokeType == LinePainter2D.StrokeType.INSIDE) strokeWidth / 2 else 0.0
            val shape = RoundRectangle2D.Double(x + inset, y + inset, width - 2 * inset, height - 2 * inset, arc ?: 0.0, arc ?: 0.0)
            if (this == DRAW) { g2.stroke = BasicStroke(strokeWidth.toFloat()); g2.draw(shape) } else g2.fill(shape)
        } finally {
            g2.dispose()
        }
    }
}
