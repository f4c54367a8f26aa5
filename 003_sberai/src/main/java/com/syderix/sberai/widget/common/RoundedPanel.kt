/*
 * Draws a panel with a filled rounded background and optional hover and press shading, and sends
 * mouse clicks to onClick. The constructor makes the panel transparent and gives it a
 * RoundedBorder ring around padding. It then installs one mouse listener that changes the
 * background and repaints. paintComponent fills the rounded shape with whatever background is
 * current before Swing paints the children.
 */
package com.syderix.sberai.widget.common

import com.syderix.sberai.widget.toolWindow.chat.util.ChatUtils

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Cursor
import java.awt.Graphics
import java.awt.Insets
import java.awt.LayoutManager
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.border.CompoundBorder
import javax.swing.border.EmptyBorder

open class RoundedPanel(
    child: JComponent? = null,
    layout: LayoutManager = BorderLayout(),
    padding: Int = 8,
    borderInsets: Insets? = null,
    val radius: Int = 16,
    val borderThickness: Int = 2,
    val backgroundColor: Color = ChatUtils.USER_BACKGROUND_COLOR,
    val enableInteractiveEffects: Boolean = false,
    onClick: () -> Unit = {},
) : JPanel(layout) {
    init {
        // Not opaque, so Swing does not fill the full rectangle, and the corners outside the
        // rounded fill stay transparent.
        isOpaque = false
        border = CompoundBorder(
            RoundedBorder(backgroundColor, borderThickness),
            EmptyBorder(borderInsets ?: Insets(padding, padding, padding, padding)),
        )
        cursor = Cursor(Cursor.HAND_CURSOR)
        background = backgroundColor

        addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent) {
                onClick()
            }

            override fun mouseEntered(e: MouseEvent) {
                if (enableInteractiveEffects) {
                    background = backgroundColor.brighter()
                    repaint()
                }
            }

            override fun mouseExited(e: MouseEvent) {
                if (enableInteractiveEffects) {
                    background = backgroundColor
                    repaint()
                }
            }

            override fun mousePressed(e: MouseEvent) {
                if (enableInteractiveEffects) {
                    // Pressing applies brighter() twice, one step past the hover shade. Release
                    // restores the base color, not the hover shade.
                    background = backgroundColor.brighter().brighter()
                    repaint()
                }
            }

            override fun mouseReleased(e: MouseEvent) {
                if (enableInteractiveEffects) {
                    background = backgroundColor
                    repaint()
                }
            }
        })

        if (child != null) {
            add(child, BorderLayout.CENTER)
        }
    }

    override fun paintComponent(g: Graphics) {
        // With effects off, any background set from outside is reset to backgroundColor on every
        // paint.
        if (!enableInteractiveEffects) {
            background = backgroundColor
        }

        g.color = background
        g.fillRoundRect(0, 0, width, height, radius, radius)

        super.paintComponent(g)
    }
}
