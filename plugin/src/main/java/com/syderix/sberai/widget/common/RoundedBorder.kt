/*
 * A border that draws an antialiased rounded outline with the given colour, stroke thickness and
 * corner radius. It does not change the insets AbstractBorder reports.
 */
package com.syderix.sberai.widget.common

import java.awt.BasicStroke
import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import javax.swing.border.AbstractBorder

/**
 * Кастомный border
 */
class RoundedBorder(
  color: Color,
  thickness: Int,
  private val borderRadius: Int = 16
) : AbstractBorder() {
  /**
   * The stroke and colour are fixed when the border is created and are reused on each paint.
   */
  private val stroke = BasicStroke(thickness.toFloat())
  private val painter = color

  override fun paintBorder(
    c: Component,
    g: Graphics,
    x: Int,
    y: Int,
    w: Int,
    h: Int
  ) {
    val g2d = g.create() as Graphics2D
    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)

    g2d.stroke = stroke
    g2d.color = painter
    // Subtracting one pixel keeps the right and bottom edges inside the area being painted.
    g2d.drawRoundRect(x, y, w - 1, h - 1, borderRadius, borderRadius)

    g2d.dispose()
  }
}
