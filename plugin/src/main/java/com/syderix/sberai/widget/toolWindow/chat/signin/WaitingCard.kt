/*
 * Builds a vertical card with a logo, an instruction label, and a row holding Back and Copy link
 * buttons. The label's bundle key can be swapped later through setContentKey. Back moves the
 * parent CardLayout to its previous card. While the card is showing, Copy link is the root pane's
 * default button.
 */
package com.syderix.sberai.widget.toolWindow.chat.signin

import com.intellij.util.ui.JBFont
import com.intellij.util.ui.JBUI
import com.syderix.sberai.widget.TellaVanBundle
import com.syderix.sberai.widget.TellaVanIcons

import java.awt.CardLayout
import java.awt.FlowLayout

import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

/**
 * Waiting-for-browser-sign-in card. Shows the logo + brief instruction
 * + a back button (to the previous card) + a copy-link button.
 */
class WaitingCard(
    contentKey: String,
    copyLinkHandler: (JComponent) -> Unit,
) : JPanel() {

    private val backButton: JButton = JButton(TellaVanBundle.message("giga.code.signin.page.waiting.back")).apply {
        alignmentX = JButton.CENTER_ALIGNMENT
        addActionListener {
            // This only works when the direct parent uses CardLayout; otherwise the click does
            // nothing. CardLayout.previous wraps around, and in SignInPanel's order it leads from
            // waiting to sign-in.
            findParentWithCardLayout()?.let { (it.layout as CardLayout).previous(it) }
        }
    }
    private val copyLinkButton: JButton = createCopyLinkButton(copyLinkHandler)
    private val contentLabel: JLabel = JLabel(TellaVanBundle.message(contentKey)).apply {
        font = JBFont.regular()
        alignmentX = JLabel.CENTER_ALIGNMENT
    }

    init {
        layout = BoxLayout(this, BoxLayout.PAGE_AXIS)
        preferredSize = cardSize()
        add(JLabel(TellaVanIcons.logo).apply { alignmentX = JLabel.CENTER_ALIGNMENT })
        add(filler())
        add(contentLabel)
        add(filler())
        add(JPanel(FlowLayout()).apply {
            isOpaque = false
            add(backButton)
            add(Box.createHorizontalStrut(JBUI.scale(10)))
            add(copyLinkButton)
        })
        // While the card is visible, Enter triggers Copy link. On hide, the default button is
        // cleared only if it is still this one.
        bindDefaultButtonWhileShowing(copyLinkButton)
    }

    fun setContentKey(key: String) {
        // The key is looked up in the bundle on each call.
        contentLabel.text = TellaVanBundle.message(key)
    }
}
