/*
 * A fixed 16-pixel filled circle in a given colour, with a helper that maps a probability to
 * green, yellow or red.
 */
package com.syderix.sberai.widget.common

import com.syderix.sberai.service.search.SemanticSearchService
import java.awt.Color
import java.awt.Dimension
import java.awt.Graphics
import javax.swing.JPanel

class Circle(val color: Color) : JPanel() {
  private val diameter = 16

  init {
    preferredSize = Dimension(diameter, diameter)
    isOpaque = false
  }

  public override fun paintComponent(g: Graphics) {
    super.paintComponent(g)
    g.color = color
    this.isOpaque = false
    g.fillOval(0, 0, diameter, diameter)
  }

  companion object {
    fun getColor(probability: Double): Color {
      // The thresholds are checked from highest to lowest; a value equal to the HIGH threshold
      // gives green, and anything below MEDIUM gives red.
      return if (probability >= SemanticSearchService.Probability.HIGH.value) Color.GREEN
      else if (probability >= SemanticSearchService.Probability.MEDIUM.value) Color.YELLOW
      else Color.RED
    }
  }

}
