/*
 * A pager control in which two arrow labels step a zero-based index through count items. A label
 * shows the position as "selected + 1 / count". Each assignment to selected refreshes that label
 * and calls changed, and setting count pulls selected back into range.
 */
package com.syderix.sberai.widget.toolWindow.tests.tabs.controls

import com.intellij.icons.AllIcons
import java.awt.Dimension
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JLabel
import javax.swing.JPanel

class ViewSelector(private val changed: (ViewSelector) -> Unit): JPanel() {
    private val left = JLabel(AllIcons.General.ArrowLeft).apply {
        toolTipText = "Previous iteration"
        addMouseListener(object: MouseAdapter() {
            override fun mouseClicked(e: MouseEvent?) {
                // Stops at index 0. The private setter then refreshes the label and calls changed.
                if(selected > 0) selected--
            }
        })
    }
    private val infoLabel = JLabel("? / ?").apply {
        minimumSize = Dimension(110, 22)
    }
    private val right = JLabel(AllIcons.General.ArrowRight).apply {
        toolTipText = "Next iteration"
        addMouseListener(object: MouseAdapter() {
            override fun mouseClicked(e: MouseEvent?) {
                // Stops at the last index, count - 1.
                if(selected + 1 < count) selected++
            }
        })
    }

    /**
     * Example: with selected at -1, setting count to 3 moves selected to 0 ("1 / 3"); setting
     * count to 2 while selected is 2 clamps it to 1; setting count to 0 while selected is 0 makes
     * it -1 ("0 / 0").
     */
    var count = 0
    set(value) {
        field = value
        if(selected < 0 && value > 0) {
            selected = 0
        } else if(selected >= value) {
            selected = value - 1
        } else {
            updateInfo()
        }
    }
    /**
     * -1 means nothing is selected. Only the arrows and the count setter move it.
     */
    var selected = -1
    private set(value) {
        field = value
        updateInfo()
        changed(this)
    }

    init {
        add(left)
        add(infoLabel)
        add(right)
        isOpaque = false
    }

    private fun updateInfo() {
        infoLabel.text = "${selected + 1} / ${count}"
    }
}
