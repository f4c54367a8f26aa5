/*
 * Shows a transparent row with a spinning animated icon on the left and gray text in the widget
 * label font beside it, padded 4 above and below and 12 at each side.
 */
package com.syderix.sberai.widget.toolWindow.agent.component

import com.intellij.ui.AnimatedIcon
import com.intellij.ui.components.JBLabel
import com.intellij.util.ui.JBUI
import com.syderix.sberai.widget.TellaVanBundle
import com.syderix.sberai.widget.TellaVanStyle
import com.syderix.sberai.widget.toolWindow.agent.UIUtils
import java.awt.BorderLayout
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.border.EmptyBorder

class CompactingIndicatorComponent : JPanel(BorderLayout()) {

    init {
        isOpaque = false

        border = EmptyBorder(JBUI.insets(4, 12))

        val icon = JLabel(AnimatedIcon.Default())
        add(icon, BorderLayout.WEST)

        val label = JBLabel(TellaVanBundle.message("giga.code.agent.compaction.indicator.label")).apply {
            foreground = UIUtils.grayTextColor
            font = TellaVanStyle.fonts.label
            // A 4-pixel left gap keeps the text off the icon.
            border = EmptyBorder(JBUI.insetsLeft(4))
        }
        add(label, BorderLayout.CENTER)
    }
}
