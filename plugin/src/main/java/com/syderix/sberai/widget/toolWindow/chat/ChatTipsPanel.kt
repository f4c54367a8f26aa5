/*
 * Builds the tips screen: a toolbar titled with the tips label sits on top, with tabs of TipsPanel
 * views below. Each tab title is a localized bundle string. The middle tab wraps its TipsPanel in
 * a vertical-only scroll pane with no border. Only the tabbed pane is placed in the centre.
 */
package com.syderix.sberai.widget.toolWindow.chat

import com.intellij.openapi.project.Project
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.components.panels.VerticalLayout
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.components.BorderLayoutPanel
import com.syderix.sberai.widget.TellaVanBundle
import com.syderix.sberai.widget.toolWindow.chat.onboarding.TipsPanel
import javax.swing.JPanel
import javax.swing.JTabbedPane
import javax.swing.ScrollPaneConstants

class ChatTipsPanel(
    val project: Project,
    val root: ChatRoot
) : BorderLayoutPanel() {
    init {
        val panel = JPanel(VerticalLayout(0))
        panel.add(TipsPanel(3))
        val scrollPane = JBScrollPane(panel, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER)
        scrollPane.border = JBUI.Borders.empty()
        // Tells JBScrollPane not to include the vertical scrollbar in its insets.
        scrollPane.verticalScrollBar.putClientProperty(JBScrollPane.IGNORE_SCROLLBAR_IN_INSETS, true)
        add(scrollPane)

        val tabbedPane = JTabbedPane()

        tabbedPane.addTab(
            TellaVanBundle.message("giga.code.chat.onboarding.tips.chat"),
            TipsPanel(1)
        )
        // This tab shows the scroll pane built above, which wraps TipsPanel(3).
        tabbedPane.addTab(
            TellaVanBundle.message("giga.code.prompt.library.settings"), scrollPane
        )
        tabbedPane.addTab(
            TellaVanBundle.message("giga.code.chat.onboarding.tips.inline"),
            TipsPanel(0)
        )
        // The toolbar gets the root so that it can drive navigation through ChatRoot.
        addToTop(ToolbarPanel(TellaVanBundle.message("giga.code.chat.settings.tab.tips"), root))

        tabbedPane.border = JBUI.Borders.empty(10, 8, 4, 8)

        this.addToCenter(tabbedPane)
    }
}
