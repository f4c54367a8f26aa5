/*
 * A toolbar-style icon button that paints a translucent grey background while hovered or pressed
 * and runs onClick on a completed click. The mouse listener keeps the two flags and repaints on
 * each change; paintComponent reads them.
 */
package com.syderix.sberai.widget.common.button

import com.intellij.openapi.actionSystem.ex.ActionButtonLook
import java.awt.Color
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Rectangle
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.Icon
import javax.swing.JComponent

/**
 * A small icon button in toolbar style: the [look] paints a background while hovered or pressed,
 * and a click runs [onClick].
 */
open class ToolbarButton(
    private val icon: Icon,
    tooltip: String,
    private val onClick: () -> Unit,
) : JComponent() {
    var look: ActionButtonLook = ActionButtonLook()
    private var hovered = false
    private var pressed = false

    init {
        toolTipText = tooltip
        // Three pixels of padding on each side: a 16×16 icon asks for 22×22 and, at that size, is
        // painted at (3, 3).
        preferredSize = Dimension(icon.iconWidth + 6, icon.iconHeight + 6)
        addMouseListener(object : MouseAdapter() {
            override fun mouseEntered(e: MouseEvent) { hovered = true; repaint() }
            // Leaving the button clears pressed as well, so dragging out of it and releasing
            // elsewhere never counts as a click.
            override fun mouseExited(e: MouseEvent) { hovered = false; pressed = false; repaint() }
            override fun mousePressed(e: MouseEvent) { pressed = true; repaint() }
            override fun mouseReleased(e: MouseEvent) {
                // A click needs both a press on this button and a release inside its bounds; a
                // disabled button still repaints but runs nothing.
                val click = pressed && contains(e.point)
                pressed = false
                repaint()
                if (click && isEnabled) onClick()
            }
        })
    }

    override fun paintComponent(g: Graphics?) {
        g ?: return
        if (hovered || pressed) {
            // A pressed button gets a darker background than a hovered one (alpha 90 against 60).
            look.paintLookBackground(g, Rectangle(0, 0, width, height), if (pressed) Color(128, 128, 128, 90) else Color(128, 128, 128, 60))
        }
        icon.paintIcon(this, g, (width - icon.iconWidth) / 2, (height - icon.iconHeight) / 2)
    }
}
