package com.syderix.sberai.widget.toolWindow.chat.onboarding

import com.intellij.openapi.project.Project
import com.intellij.ui.components.ActionLink
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.panels.VerticalLayout
import com.intellij.util.ui.JBUI
import com.syderix.sberai.widget.TellaVanBundle
import com.syderix.sberai.widget.TellaVanIcons
import com.syderix.sberai.widget.toolWindow.chat.ChatRoot
import javax.swing.JPanel
import javax.swing.SwingConstants
import javax.swing.SwingUtilities

/**
 * Shown in an empty chat (in place of the chat header): the logo, a greeting, the chat and agent
 * tips and a link to the chat window's tips screen.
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
        add(ActionLink(TellaVanBundle.message("giga.code.chat.settings.tab.tips")) {
            (SwingUtilities.getAncestorOfClass(ChatRoot::class.java, this) as? ChatRoot)?.showTips()
        })
    }
}
