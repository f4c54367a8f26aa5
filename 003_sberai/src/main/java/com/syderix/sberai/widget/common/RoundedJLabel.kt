/*
 * A label painted as a rounded rectangle filled with the chat user background colour, with its
 * text drawn centred on top. It does not call super, so the usual label painting is replaced
 * entirely.
 */
package com.syderix.sberai.widget.common

import com.syderix.sberai.widget.toolWindow.chat.util.ChatUtils
import java.awt.Font
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Insets
import java.awt.RenderingHints
import javax.swing.JLabel
import javax.swing.border.EmptyBorder

class RoundedJLabel(text: String?) : JLabel(text) {
  init {
    isOpaque = false
    horizontalAlignment = CENTER
  }

  override fun paintComponent(g: Graphics) {
    val graphics1 = g.create() as Graphics2D
    graphics1.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)

    graphics1.color = ChatUtils.USER_BACKGROUND_COLOR
    graphics1.fillRoundRect(0, 0, this.width, this.height, 8, 8)

    // The border and the 12-point font are set again on every paint rather than once in init.
    this.setBorder(EmptyBorder(Insets(4, 4, 0, 4)))
    this.setFont(Font(this.font.name, this.font.style, 12))
    val fm = graphics1.getFontMetrics()
    val rectText = fm.getStringBounds(this.text ?: "", graphics1).bounds
    val textHeight = rectText.height
    val textWidth = rectText.width
    val x = (this.width - textWidth) / 2
    // The baseline is put a quarter of the text height below the middle. For example, height 20
    // and text height 16 give y = 14.
    val y = this.height / 2 + textHeight / 4

    graphics1.color = this.foreground
    graphics1.drawString(this.text ?: "", x, y)
    graphics1.dispose()
  }
}
