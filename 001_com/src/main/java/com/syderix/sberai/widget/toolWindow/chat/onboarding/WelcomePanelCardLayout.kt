package com.syderix.sberai.widget.toolWindow.chat.onboarding

import com.intellij.openapi.project.Project
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.panels.VerticalLayout
import com.intellij.util.ui.JBUI
import com.syderix.sberai.widget.TellaVanBundle
import com.syderix.sberai.widget.TellaVanIcons
import javax.swing.JPanel
import javax.swing.SwingConstants

/**
 * Shown in an empty chat: the logo, a greeting and the chat and agent tips.
 */
class WelcomePanelCardLayout(val project: Project) : JPanel(VerticalLayout(JBUI.scale(8))) {
    init {
        isOpaque = false
        border = JBUI.Borders.empty(16)
        add(JBLabel(TellaVanIcons.tellaVanLogo).apply { horizontalAlignment = SwingConstants.CENTER })
        add(JBLabel("<html><center>${TellaVanBundle.message("giga.code.chat.onboarding.welcome")}</center></html>").apply {
            horizontalAlignment = SwingConstants.CENTER
        })
        add(TipsPanel(1))
        add(TipsPanel(2))
    }
}
