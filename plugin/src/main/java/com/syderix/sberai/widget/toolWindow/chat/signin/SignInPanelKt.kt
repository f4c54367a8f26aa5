@file:JvmName("SignInPanelKt")

package com.syderix.sberai.widget.toolWindow.chat.signin

import com.intellij.util.ui.JBUI
import com.syderix.sberai.widget.TellaVanBundle

import java.awt.CardLayout
import java.awt.Component
import java.awt.Container
import java.awt.Dimension
import java.awt.event.HierarchyEvent

import javax.swing.Box
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JRootPane
import javax.swing.SwingUtilities

fun JComponent.onShowingChanged(handler: (Boolean) -> Unit) {
    addHierarchyListener { e ->
        if (e.isShowingChanged()) {
            // Deferred, so isShowing is read when the handler runs and may differ from the state
            // that raised the event.
            SwingUtilities.invokeLater { handler(isShowing) }
        }
    }
}

/**
 * Enter triggers this button only while the component is showing.
 */
fun JComponent.bindDefaultButtonWhileShowing(button: JButton) {
    onShowingChanged { showing ->
        if (showing) rootPane?.defaultButton = button
        else rootPane?.resetDefaultButton(button)
    }
}

private fun HierarchyEvent.isShowingChanged(): Boolean =
    (changeFlags and HierarchyEvent.SHOWING_CHANGED.toLong()) != 0L

private fun JRootPane.resetDefaultButton(b: JButton) {
    if (defaultButton == b) defaultButton = null
}

/**
 * "Copy sign-in link" button, centred. The click handler receives the button itself
 * so it can be used as the anchor for the balloon position.
 */
fun createCopyLinkButton(handler: (JComponent) -> Unit): JButton =
    JButton(TellaVanBundle.message("giga.code.signin.page.waiting.copyLink")).apply {
        alignmentX = JButton.CENTER_ALIGNMENT
        addActionListener { handler(this) }
    }

/**
 * Size is in unscaled pixels: 282 wide, 206 high unless given.
 */
fun cardSize(height: Int = 206): Dimension = Dimension(282, height)

/**
 * Vertical gap of 10 pixels, scaled for the display.
 */
fun filler(): Component = Box.createRigidArea(Dimension(0, JBUI.scale(10)))

/**
 * Returns the direct parent if it is driven by [CardLayout], otherwise `null`.
 */
fun JComponent.findParentWithCardLayout(): Container? {
    // Only the direct parent is checked; ancestors further up are ignored.
    val p = parent
    return if (p?.layout is CardLayout) p else null
}
