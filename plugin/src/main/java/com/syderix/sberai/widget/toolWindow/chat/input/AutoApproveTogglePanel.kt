/*
 * Implements a toggle for the project's agent auto-approve-edits setting. It reads the starting
 * value from AgentSettings and writes every click back there. The label's icon, text and tooltip
 * follow the current state. The label sits in a panel of fixed width, so switching texts does not
 * resize the toggle.
 */
package com.syderix.sberai.widget.toolWindow.chat.input

import com.intellij.openapi.project.Project
import com.intellij.ui.components.JBLabel
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import com.intellij.util.ui.components.BorderLayoutPanel
import com.syderix.sberai.agent.settings.AgentSettings
import com.syderix.sberai.widget.TellaVanBundle
import com.syderix.sberai.widget.TellaVanIcons
import com.syderix.sberai.widget.toolWindow.agent.UIUtils
import javax.swing.JComponent
import javax.swing.SwingConstants

class AutoApproveTogglePanel(private val project: Project) : AbstractTogglePanel() {
    /**
     * Assigned in buildContent, which initialize() calls before updateContent; reading it earlier
     * throws.
     */
    private lateinit var label: JBLabel

    /**
     * Runs after the project property is set, which getInitialState needs.
     */
    init { initialize() }

    override fun getInitialState(): Boolean = AgentSettings.getInstance(project).isAutoApproveEditsEnabled()

    override fun onStateChanged(newState: Boolean) {
        AgentSettings.getInstance(project).setAutoApproveEditsEnabled(newState)
    }

    override fun getTooltipText(): String = if (enabled) TellaVanBundle.message("giga.code.agent.auto.approve.edits.on.tooltip") else TellaVanBundle.message("giga.code.agent.auto.approve.edits.off.tooltip")

    override fun getTelemetryEventName(): String = "chat_window.agent.settings.auto_approve_edits.toggle"

    override fun buildContent(): JComponent {
        label = JBLabel(UIUtil.ComponentStyle.REGULAR).apply {
            horizontalAlignment = SwingConstants.LEFT
            foreground = UIUtils.grayTextColor
            iconTextGap = 2
            toolTipText = getTooltipText()
        }
        // The label fills the content, so without this a click on the text would not toggle.
        addToggleListeners(label)

        // фиксированная ширина по более длинному из текстов
        val content = BorderLayoutPanel().apply {
            border = JBUI.Borders.empty(0, 6)
            addToLeft(label)
            // The width is the widest text plus the icon and gap, plus 12 for the 6-pixel left and
            // right empty border. With icon 16, gap 2 and longest text 100, that is 118 + 12 = 130
            // before scaling. The height keeps the panel's computed preferred height.
            preferredSize = JBUI.size(calculateTotalWidth() + 12, preferredSize.height)
        }
        return content
    }

    private fun calculateTotalWidth(): Int {
        val textOn = TellaVanBundle.message("giga.code.agent.auto.approve.edits.on.text")
        val textOff = TellaVanBundle.message("giga.code.agent.auto.approve.edits.off.text")
        val icon = UIUtils.scaleIconSmall(TellaVanIcons.editAutomatically)
        // Measures with the label's own font, so the label must already exist.
        val fm = label.getFontMetrics(label.font)
        val maxTextWidth = maxOf(fm.stringWidth(textOn), fm.stringWidth(textOff))
        return icon.iconWidth + label.iconTextGap + maxTextWidth
    }

    override fun updateContent() {
        if (enabled) {
            label.icon = UIUtils.scaleIconSmall(TellaVanIcons.editAutomatically)
            label.text = TellaVanBundle.message("giga.code.agent.auto.approve.edits.on.text")
        } else {
            label.icon = UIUtils.scaleIconSmall(TellaVanIcons.askBeforeEdits)
            label.text = TellaVanBundle.message("giga.code.agent.auto.approve.edits.off.text")
        }
        // The tooltip is refreshed here, because getTooltipText depends on the current state.
        label.toolTipText = getTooltipText()
    }
}
