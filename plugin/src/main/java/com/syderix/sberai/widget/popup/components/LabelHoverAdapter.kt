/*
 * Highlights a JLabel while the mouse is over it, then restores the saved background when it
 * leaves.
 */
package com.syderix.sberai.widget.popup.components

import java.awt.Color
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

import javax.swing.JLabel
import javax.swing.UIManager

class LabelHoverAdapter: MouseAdapter() {
    private var originalBackground: Color? = null

    override fun mouseEntered(e: MouseEvent) {
        val label = e.source as JLabel
        // One saved color is kept per adapter, so it only holds while enter and exit events arrive
        // in pairs.
        originalBackground = label.background
        val hoverColor = UIManager.getColor("MenuItem.selectionBackground") ?: Color(220, 220, 220)
        // Opacity is needed for the background to paint. It stays on after exit.
        label.isOpaque = true
        label.background = hoverColor
    }

    override fun mouseExited(e: MouseEvent) {
        val label = e.source as JLabel
        label.background = originalBackground
    }
}
