/*
 * Draws a transparent horizontal rule with a small gray label in the middle, with two separators
 * in grid columns 0 and 2 that split the spare width equally because both weigh 1.0.
 */
package com.syderix.sberai.widget.toolWindow.agent.component

import com.intellij.ui.components.JBLabel
import com.intellij.util.ui.JBUI
import com.syderix.sberai.widget.TellaVanBundle
import com.syderix.sberai.widget.TellaVanStyle
import com.syderix.sberai.widget.toolWindow.agent.UIUtils
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import javax.swing.JPanel
import javax.swing.JSeparator
import javax.swing.border.EmptyBorder

class CompactionSeparatorComponent : JPanel(GridBagLayout()) {

    init {
        isOpaque = false

        border = EmptyBorder(JBUI.insets(8, 12))

        val gbc = GridBagConstraints().apply {
            fill = GridBagConstraints.HORIZONTAL
            weightx = 1.0
            gridy = 0
        }

        gbc.gridx = 0
        add(JSeparator().apply { foreground = UIUtils.grayTextColor }, gbc)

        // One constraints object is reused for all three cells, so each field changed for the
        // label must be reset before adding the right separator.
        gbc.fill = GridBagConstraints.NONE
        gbc.weightx = 0.0
        gbc.gridx = 1
        // This leaves 8 pixels between the label and each rule.
        gbc.insets = JBUI.insets(0, 8)
        add(JBLabel(TellaVanBundle.message("giga.code.agent.compaction.separator.label")).apply {
            font = TellaVanStyle.fonts.small
            foreground = UIUtils.grayTextColor
        }, gbc)

        gbc.fill = GridBagConstraints.HORIZONTAL
        gbc.weightx = 1.0
        gbc.gridx = 2
        // This clears the label's side gaps, since insetsRight(0) yields all-zero insets.
        gbc.insets = JBUI.insetsRight(0)
        add(JSeparator().apply { foreground = UIUtils.grayTextColor }, gbc)
    }
}
