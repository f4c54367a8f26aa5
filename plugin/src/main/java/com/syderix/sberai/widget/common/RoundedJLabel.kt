/*
 * Paints a label as a rounded, filled chip in the chat user background colour and draws its text
 * centred by hand. It does not call the superclass `paintComponent`, so the JLabel never paints
 * its own text.
 */
package com.syderix.sberai.widget.common

import com.intellij.util.ui.JBUI
import com.syderix.sberai.widget.toolWindow.chat.util.ChatUtils
import java.awt.Font
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import javax.swing.JLabel
import javax.swing.SwingConstants
import javax.swing.border.EmptyBorder

class RoundedJLabel(text: String?) : JLabel(text) {

    init {
        // Non-opaque, so Swing does not fill the square area behind the rounded corners.
        this.isOpaque = false
        horizontalAlignment = SwingConstants.CENTER
    }

    override fun paintComponent(g: Graphics) {
        // A copy is used so the hint and colour changes do not leak to the caller, and it is
        // disposed at the end.
        val g2 = g.create() as Graphics2D
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)

        // Задаем цвет фона и рисуем закругленный прямоугольник
        g2.color = ChatUtils.USER_BACKGROUND_COLOR
        g2.fillRoundRect(0, 0, width, height, 8, 8)

        border = EmptyBorder(JBUI.insets(4, 4, 0, 4))
        font = Font(font.name, font.style, 12)

        val fm = g2.fontMetrics
        val rect = fm.getStringBounds(text ?: "", g2)
        val textHeight = rect.bounds.height
        val textWidth = rect.bounds.width

        // The x offset centres the text horizontally: width 100 and text width 40 give x = 30.
        val x = (width - textWidth) / 2
        // y is the text baseline, set a quarter of the text height below the vertical middle. For
        // example, height 24 and text height 16 give y = 12 + 4 = 16.
        val y = (height / 2) + textHeight / 4

        g2.color = foreground
        g2.drawString(text ?: "", x, y)
        g2.dispose()
    }
}
