/*
 * Sets the border's highlight while the pointer is over the component, repainting on each change.
 */
package com.syderix.sberai.widget.toolWindow.chat.input

import java.awt.Component
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

internal class TogglePanelFocusListener(
    private val toggleBorder: TogglePanelBorder,
    private val component: Component
) : MouseAdapter() {
    override fun mouseEntered(e: MouseEvent?) {
        toggleBorder.focused = true
        component.repaint()
    }

    override fun mouseExited(e: MouseEvent?) {
        toggleBorder.focused = false
        component.repaint()
    }

    /**
     * Restores the highlight if the pointer moves while it is off, repainting only on that change.
     */
    override fun mouseMoved(e: MouseEvent?) {
        if (!toggleBorder.focused) {
            toggleBorder.focused = true
            component.repaint()
        }
    }
}
