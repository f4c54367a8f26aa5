package com.syderix.sberai.widget.toolWindow.chat

import com.syderix.sberai.widget.toolWindow.chat.util.ChatUtils
import java.awt.Color
import java.awt.event.MouseEvent
import java.awt.event.MouseListener
import javax.swing.JComponent

/**
 * Mouse listener for drop-down items that highlights the item under the cursor.
 * [selected] tells whether a given item is the currently selected one.
 */
abstract class DropDownMouseAdapter(val selected: (JComponent) -> Boolean) : MouseListener {
    /**
     * The base color depends on selection. [amend] derives the hover or press shade from it, and
     * by default leaves it unchanged.
     */
    private fun setBackground(e: MouseEvent, amend:(Color) -> Color = {it}) {
        // Events from a source that is not a JComponent are ignored.
        val comp = e.source as? JComponent ?: return
        val color = if(selected(comp)) ChatUtils.SELECTED_ITEM_COLOR else ChatUtils.DROP_DOWN_PANEL_COLOR
        comp.background = amend(color)
    }

    override fun mouseEntered(e: MouseEvent) {
        setBackground(e) {it.brighter()}
    }

    override fun mousePressed(e: MouseEvent) {
        // Brightens twice so a press is lighter than a hover. Release goes back to the hover
        // shade.
        setBackground(e) {it.brighter().brighter()}
    }

    override fun mouseReleased(e: MouseEvent) {
        setBackground(e) {it.brighter()}
    }

    override fun mouseExited(e: MouseEvent) {
        // Restores the unmodified base color.
        setBackground(e)
    }
}
