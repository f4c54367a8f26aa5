/*
 * Turns a label into a toggle that shows or hides another component. A left-button release swaps
 * the trailing icon between expand and collapse, flips the visibility of collapsible, and
 * revalidates that component's parent.
 */
package com.syderix.sberai.widget.common

import com.intellij.codeInsight.hints.presentation.MouseButton
import com.intellij.codeInsight.hints.presentation.getMouseButton
import com.intellij.openapi.ui.popup.IconButton
import com.intellij.ui.components.JBLabel
import com.syderix.sberai.widget.TellaVanBundle
import com.syderix.sberai.widget.TellaVanIcons

import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

import javax.swing.JComponent
import javax.swing.SwingConstants

class CollapsingLabel(text: String) : JBLabel(text) {
    private val expandButton = IconButton(TellaVanBundle.message("giga.code.expand.button.tooltip"), TellaVanIcons.expand)
    private val collapseButton = IconButton(TellaVanBundle.message("giga.code.collapse.button.tooltip"), TellaVanIcons.collapse)
    var collapsible: JComponent? = null
        set(value) {
            field = value
            // Syncs the new component with the icon: it is visible only while the collapse icon is
            // shown, so with the initial expand icon it starts hidden.
            value?.isVisible = icon == collapseButton
        }

    init {
        addMouseListener(object : MouseAdapter() {
            override fun mouseReleased(e: MouseEvent?) {
                if (e?.getMouseButton() == MouseButton.Left) {
                    icon = if (icon == collapseButton) expandButton else collapseButton
                    collapsible?.apply {
                        isVisible = !isVisible
                        parent?.revalidate()
                    }
                }
            }
        })
        icon = expandButton
        // Puts the text left of the icon, so the icon trails.
        horizontalTextPosition = SwingConstants.LEFT
    }
}
