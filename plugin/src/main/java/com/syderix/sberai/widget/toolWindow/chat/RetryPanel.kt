/*
 * Shows one fixed-size Retry button that runs the supplied callback. While the panel is on screen,
 * that button becomes the root pane's default button, so Enter triggers it. When the panel is
 * hidden, it gives up that role, but only if it still holds it. Disabling the panel also disables
 * the button.
 */
package com.syderix.sberai.widget.toolWindow.chat

import com.intellij.util.ui.JBUI
import com.syderix.sberai.widget.TellaVanBundle
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.event.HierarchyEvent
import javax.swing.JButton
import javax.swing.JPanel
import javax.swing.SwingUtilities

/**
 * A panel with a single "Retry" button.
 */
class RetryPanel(onRetry: () -> Unit = {}) : JPanel(
    FlowLayout(
        FlowLayout.LEADING,
        JBUI.scale(4),
        JBUI.scale(4)
    )
) {
    private val retryButton = JButton(TellaVanBundle.message("giga.code.chat.retry.button")).apply {
        preferredSize= Dimension(160, 35)
        addActionListener { onRetry() }
    }

    init {
        border = JBUI.Borders.empty(0, 6)
        add(retryButton)

        // Make the retry button the default button while the panel is showing
        addHierarchyListener { event ->
            if (event.changeFlags and HierarchyEvent.SHOWING_CHANGED.toLong() != 0L) {
                // Deferred to the event queue, so isShowing and rootPane are read after the
                // hierarchy change has settled.
                SwingUtilities.invokeLater {
                    if (isShowing) {
                        rootPane?.defaultButton = retryButton
                    } else if (rootPane?.defaultButton == retryButton) {
                        rootPane?.defaultButton = null
                    }
                }
            }
        }
    }

    // JPanel.setEnabled does not reach child components, so the button is switched explicitly.
    override fun setEnabled(enabled: Boolean) {
        retryButton.isEnabled = enabled
        super.setEnabled(enabled)
    }
}
