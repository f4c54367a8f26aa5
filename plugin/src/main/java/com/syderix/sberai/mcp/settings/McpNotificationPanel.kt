/*
 * Shows a warning banner with the server comment text and lays out its icon and message itself.
 */
package com.syderix.sberai.mcp.settings

import com.intellij.ui.EditorNotificationPanel
import com.intellij.ui.InlineBannerBase
import com.intellij.ui.components.JBLabel
import com.intellij.util.ui.JBUI
import com.syderix.sberai.widget.TellaVanBundle
import java.awt.BorderLayout

class McpNotificationPanel : InlineBannerBase(
    EditorNotificationPanel.Status.Warning,
    JBUI.scale(8),
    TellaVanBundle.message("giga.code.mcp.server.comment")
) {

    init {
        val gap = JBUI.scale(8)
        // The icon sits at the top of the west side and the message fills the center, separated by
        // an 8-pixel gap scaled for the display.
        layout = BorderLayout(gap, gap)
        iconPanel.add(JBLabel(status.icon), BorderLayout.NORTH)
        message.isFocusable = false
        centerPanel.add(message)
        add(iconPanel, BorderLayout.WEST)
        add(centerPanel)
    }
}
