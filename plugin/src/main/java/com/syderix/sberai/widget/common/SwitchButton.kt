package com.syderix.sberai.widget.common

import java.awt.Color
import java.awt.Cursor
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import javax.swing.JToggleButton

/** An on/off switch drawn as a rounded track with a knob. */
class SwitchButton : JToggleButton() {
    init {
        isBorderPainted = false
        isContentAreaFilled = false
        isFocusPainted = false
        cursor = Cursor(Cursor.HAND_CURSOR)
    }

    /** Runs [listener] each time the switch is turned on or off. */
    fun addEventSelected(listener: () -> Unit) = addItemListener { listener() }

    override fun getPreferredSize() = Dimension(36, 20)

    override fun paintComponent(g: Graphics) {
        val g2 = g.create() as Graphics2D
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        val h = height - 2
        g2.color = if (isSelected) Color(0x3574F0) else Color.GRAY
        g2.fillRoundRect(0, 1, width - 1, h, h, h)
        g2.color = Color.WHITE
        g2.fillOval(if (isSelected) width - h - 1 else 2, 3, h - 4, h - 4)
        g2.dispose()
    }
}
