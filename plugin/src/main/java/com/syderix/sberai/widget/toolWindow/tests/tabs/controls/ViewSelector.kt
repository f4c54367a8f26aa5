/*
 * Provides a pager that shows "n / count" between left and right arrow labels for stepping through
 * iterations. The `count` setter clamps `selected` into range, and the `selected` setter refreshes
 * the label and calls the callback. `selected` can only be changed from inside the class, by the
 * arrow clicks or by that clamping.
 */
package com.syderix.sberai.widget.toolWindow.tests.tabs.controls

import com.intellij.icons.AllIcons
import java.awt.Dimension
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JLabel
import javax.swing.JPanel

class ViewSelector(private val changed: (ViewSelector) -> Unit) : JPanel() {
    var count = 0
        set(value) {
            field = value
            // For example, when selected is -1 and count is set to 3, selected becomes 0. When
            // count drops from 5 to 2 with selected at 4, selected becomes 1. Otherwise only the
            // label is updated and no callback fires.
            if (selected < 0 && count > 0) {
                selected = 0
            } else if (selected >= value) {
                selected = value - 1
            } else {
                updateInfo()
            }
        }

    var selected = -1
        /**
         * Every assignment fires `changed`, even when the value is the same.
         */
        private set(value) {
            field = value
            updateInfo()
            changed(this)
        }

    private val left: JLabel = JLabel(AllIcons.General.ArrowLeft).also { l ->
        l.toolTipText = "Previous iteration"
        l.addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent?) {
                // Stops at the first iteration.
                if (selected > 0) selected -= 1
            }
        })
    }
    private val infoLabel: JLabel = JLabel("? / ?").also { l ->
        l.minimumSize = Dimension(110, 22)
    }
    private val right: JLabel = JLabel(AllIcons.General.ArrowRight).also { l ->
        l.toolTipText = "Next iteration"
        l.addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent?) {
                // Stops at the last iteration.
                if (selected + 1 < count) selected += 1
            }
        })
    }

    private fun updateInfo() {
        // The number shown is one-based, so an empty selector reads "0 / 0".
        infoLabel.text = "${selected + 1} / $count"
    }

    init {
        add(left)
        add(infoLabel)
        add(right)
        isOpaque = false
    }
}
