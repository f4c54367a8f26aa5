/*
 * Stacks the logo, a checking message and a progress bar from top to bottom with fillers between
 * them, using the same cardSize preferred size as the sign-in card.
 */
package com.syderix.sberai.widget.toolWindow.chat.signin

import com.intellij.util.ui.JBFont
import com.syderix.sberai.widget.TellaVanBundle
import com.syderix.sberai.widget.TellaVanIcons

import javax.swing.BoxLayout
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JProgressBar

/**
 * Shown while the sign-in state is being checked.
 */
class CheckingCard : JPanel() {
    init {
        layout = BoxLayout(this, BoxLayout.PAGE_AXIS)
        preferredSize = cardSize()
        // BoxLayout places children by alignmentX, so each label is centred on the page axis.
        add(JLabel(TellaVanIcons.logo).apply { alignmentX = JLabel.CENTER_ALIGNMENT })
        add(filler())
        add(JLabel(TellaVanBundle.message("giga.code.signin.page.checking")).apply {
            font = JBFont.regular()
            alignmentX = JLabel.CENTER_ALIGNMENT
        })
        add(filler())
        // Indeterminate, so the bar animates without needing a progress value.
        add(JProgressBar().apply { isIndeterminate = true })
    }
}
