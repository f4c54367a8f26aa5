package com.syderix.sberai.widget.toolWindow.chat.signin

import com.intellij.ui.JBColor
import com.intellij.util.ui.JBFont
import com.syderix.sberai.widget.TellaVanBundle
import com.syderix.sberai.widget.TellaVanIcons

import java.awt.CardLayout

import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JPanel

/**
 * Sign-in card: logo, invitation and the Sign In button. The button opens the sign-in page and
 * moves on to the next card (the waiting card); a failed callback shows the error line.
 */
class SignInCard(onSignIn: () -> Unit) : JPanel() {

    private val signInButton: JButton = JButton(TellaVanBundle.message("giga.code.signin.page.button")).apply {
        alignmentX = JButton.CENTER_ALIGNMENT
        addActionListener {
            setSignInFailed(false)
            onSignIn()
            findParentWithCardLayout()?.let { (it.layout as CardLayout).next(it) }
        }
    }
    private val failedLabel: JLabel = JLabel(TellaVanBundle.message("giga.code.signin.page.failed")).apply {
        foreground = JBColor.RED
        alignmentX = JLabel.CENTER_ALIGNMENT
        isVisible = false
    }

    init {
        layout = BoxLayout(this, BoxLayout.PAGE_AXIS)
        preferredSize = cardSize()
        add(JLabel(TellaVanIcons.logo).apply { alignmentX = JLabel.CENTER_ALIGNMENT })
        add(filler())
        add(JLabel(TellaVanBundle.message("giga.code.signin.page.content")).apply {
            font = JBFont.regular()
            alignmentX = JLabel.CENTER_ALIGNMENT
        })
        add(filler())
        add(signInButton)
        add(filler())
        add(failedLabel)
        // Enter starts the sign-in while this card is visible.
        bindDefaultButtonWhileShowing(signInButton)
    }

    fun setSignInFailed(failed: Boolean) {
        failedLabel.isVisible = failed
    }
}
