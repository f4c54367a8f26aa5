/*
 * Transparent container that pins a vertically stacked drop-down panel, with zero spacing between
 * items, to its bottom edge. Callers clear the list and add item components. Neither method
 * revalidates or repaints.
 */
package com.syderix.sberai.widget.toolWindow.chat

import com.intellij.ui.components.panels.VerticalLayout
import com.intellij.util.ui.JBUI
import com.syderix.sberai.widget.toolWindow.chat.util.ChatUtils
import java.awt.BorderLayout
import java.awt.Component
import javax.swing.JPanel

/**
 * Transparent panel that shows a drop-down list of items at its bottom.
 */
class OverlayPanel : JPanel(BorderLayout()) {

     private val dropdownPanel: JPanel = JPanel(VerticalLayout(JBUI.scale(0))).apply {
        isOpaque = true
        background = ChatUtils.DROP_DOWN_PANEL_COLOR
        setSize(500, 100)

    }

    init {
        // Non-opaque, so only the drop-down area paints.
        isOpaque = false
        add(dropdownPanel, BorderLayout.SOUTH)
    }


    fun clearDropDown() {
        dropdownPanel.removeAll()
    }

    fun addDropDownItem(component: Component) {
        dropdownPanel.add(component)
    }

}
