/*
 * Warning label whose visibility comes from TokenLimitGate; it does not watch the gate, so refresh
 * must be called again whenever blocking may change.
 */
package com.syderix.sberai.widget.toolWindow.chat.component

import com.syderix.sberai.widget.TellaVanIcons
import com.intellij.ui.components.JBLabel
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.components.BorderLayoutPanel
import com.syderix.sberai.service.limits.TokenLimitGate
import java.time.Instant

/**
 * Shown above the input while sending is blocked because the daily token limit is used up.
 */
class TokenLimitBanner : BorderLayoutPanel() {
    private val label = JBLabel(TellaVanIcons.warning)

    init {
        border = JBUI.Borders.empty(4, 8)
        addToCenter(label)
        refresh()
    }

    fun refresh() {
        val usage = TokenLimitGate.currentUsage()
        // Both conditions must hold, so without usage data the banner stays hidden even while
        // sending is blocked.
        isVisible = TokenLimitGate.isSendBlocked() && usage != null
        if (isVisible && usage != null) label.text = DailyLimitPanel.statusText(usage, Instant.now())
        revalidate()
        repaint()
    }
}
