/*
 * Extends LineBorder to draw a rounded outline whose rounded corners are chosen by cornerLocation.
 * NONE falls back to the plain LineBorder, and ALL delegates to RectanglePainter2D with
 * arcDiameter. TOP and BOTTOM build a Path2D that rounds only that pair of corners and leaves the
 * other two square. The colour is held in LineBorder's lineColor, which setColor changes for later
 * paints.
 */
package com.syderix.sberai.widget.common

import com.intellij.ui.paint.LinePainter2D
import com.intellij.ui.paint.RectanglePainter2D
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.geom.Path2D
import javax.swing.border.LineBorder

class RoundedLineBorder(
    color: Color?,
    private val arcDiameter: Int = 1,
    thickness: Int = 1,
    private val cornerLocation: CornerLocation = CornerLocation.ALL,
) : LineBorder(
    color,
    thickness,
) {

    /**
     * Lets the outline colour change after construction; the new colour is used from the next
     * paintBorder call.
     */
    fun setColor(value: Color) {
        lineColor = value
    }

    override fun paintBorder(
        c: Component,
        g: Graphics,
        x: Int,
        y: Int,
        width: Int,
        height: Int,
    ) {
        if (cornerLocation == CornerLocation.NONE) {
            super.paintBorder(c, g, x, y, width, height)
            return
        }

        // Non-Graphics2D contexts get no border at all.
        val g2d = g as? Graphics2D ?: return
        g2d.color = lineColor

        if (cornerLocation == CornerLocation.ALL) {
            // A centred stroke of the given thickness, with the default arcDiameter of 1 giving
            // nearly square corners.
            RectanglePainter2D.DRAW.paint(
                g2d,
                x.toDouble(),
                y.toDouble(),
                width.toDouble(),
                height.toDouble(),
                arcDiameter.toDouble(),
                LinePainter2D.StrokeType.CENTERED,
                thickness.toDouble(),
                RenderingHints.VALUE_ANTIALIAS_ON,
            )
            return
        }

        // The arc is forced to at least 1, so the corner curves always have a positive offset.
        val arc = arcDiameter.coerceAtLeast(1).toDouble()
        // The stroke is centred on the path, so the path is moved in by half the thickness to keep
        // it inside the bounds. For example, thickness 2 at x = 0 gives tx = 1 and tw = width - 2.
        val tx = x + thickness / 2.0
        val ty = y + thickness / 2.0
        val tw = width - thickness
        val th = height - thickness

        g2d.stroke = BasicStroke(thickness.toFloat())
        // The previous antialiasing hint is saved so it can be restored once the path is drawn.
        val oldHint = g2d.getRenderingHint(RenderingHints.KEY_ANTIALIASING)
        g2d.setRenderingHint(
            RenderingHints.KEY_ANTIALIASING,
            RenderingHints.VALUE_ANTIALIAS_ON,
        )

        if (cornerLocation == CornerLocation.TOP) {
            // Runs clockwise from just past the top-left corner. Each top corner is a quadratic
            // curve whose control point is the square corner, and the bottom corners are sharp.
            val path = Path2D.Double().apply {
                moveTo(tx + arc, ty)
                lineTo(tx + tw - arc, ty)
                quadTo(tx + tw, ty, tx + tw, ty + arc)
                lineTo(tx + tw, ty + th)
                lineTo(tx, ty + th)
                lineTo(tx, ty + arc)
                quadTo(tx, ty, tx + arc, ty)
                closePath()
            }
            g2d.draw(path)
        } else if (cornerLocation == CornerLocation.BOTTOM) {
            // Mirror of TOP: the top edge is straight, and the curves round only the bottom-right
            // and bottom-left corners.
            val path = Path2D.Double().apply {
                moveTo(tx, ty)
                lineTo(tx + tw, ty)
                lineTo(tx + tw, ty + th - arc)
                quadTo(tx + tw, ty + th, tx + tw - arc, ty + th)
                lineTo(tx + arc, ty + th)
                quadTo(tx, ty + th, tx, ty + th - arc)
                lineTo(tx, ty)
                closePath()
            }
            g2d.draw(path)
        }

        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldHint)
    }
}
