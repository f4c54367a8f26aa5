/*
 * Multi-line text input with a rounded background and a placeholder; its border switches to a
 * rounded ring while it has focus. The focused border wraps the same padding border used when
 * unfocused, and the focus listener only swaps between the two.
 */
package com.syderix.sberai.widget.common

import com.intellij.ui.JBColor
import com.intellij.ui.components.JBTextArea
import com.intellij.util.ui.JBUI
import com.syderix.sberai.widget.toolWindow.chat.util.ChatUtils

import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Insets
import java.awt.RenderingHints
import java.awt.event.FocusEvent
import java.awt.event.FocusListener

import javax.swing.border.CompoundBorder
import javax.swing.border.EmptyBorder

class RoundedTextArea(
    text: String = "",
    val placeHolder: String = "",
    borderColor: JBColor = JBColor(0xC084FF, 0x42454B),
    borderInsets: Int = 8,
    val borderRadius: Int = 16
) : JBTextArea(text) {

    private val normalBorder =
        EmptyBorder(Insets(borderInsets, borderInsets, borderInsets, borderInsets))

    private val focusedBorder = CompoundBorder(
        RoundedBorder(borderColor, 2),
        normalBorder
    )

    init {
        // The placeholder goes to the component's empty text, which is shown while the area holds
        // no text.
        emptyText.text = placeHolder
        isOpaque = false
        // Zero margin leaves the border as the only source of inner spacing.
        margin = JBUI.insets(0)
        border = normalBorder
        wrapStyleWord = true

        addFocusListener(object : FocusListener {
            override fun focusGained(e: FocusEvent) {
                onFocusGained()
            }

            override fun focusLost(e: FocusEvent) {
                onFocusLost()
            }
        })
    }

    override fun paintComponent(g: Graphics) {
        // Paints on a copy, so the antialiasing hint and fill color do not carry into the text
        // painting done by super.paintComponent.
        val graphics2D = g.create() as Graphics2D
        graphics2D.setRenderingHint(
            RenderingHints.KEY_ANTIALIASING,
            RenderingHints.VALUE_ANTIALIAS_ON
        )

        graphics2D.color = ChatUtils.COMPONENT_BACKGROUND_COLOR
        graphics2D.fillRoundRect(0, 0, width, height, borderRadius, borderRadius)
        graphics2D.dispose()

        super.paintComponent(g)
    }

    private fun onFocusGained() {
        border = focusedBorder
    }

    private fun onFocusLost() {
        border = normalBorder
    }
}
