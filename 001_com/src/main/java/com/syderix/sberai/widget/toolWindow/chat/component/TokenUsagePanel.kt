package com.syderix.sberai.widget.toolWindow.chat.component

import com.intellij.openapi.project.Project
import com.intellij.ui.components.JBLabel
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.components.BorderLayoutPanel
import com.syderix.sberai.widget.TellaVanBundle
import com.syderix.sberai.widget.toolWindow.chat.input.AutoApproveTogglePanel
import java.awt.FlowLayout
import javax.swing.JButton
import javax.swing.JPanel

/**
 * Row under the chat input: the model picker, the auto-approve toggle (agent only) and how much of
 * the model's context the chat uses, with a button that compacts the context while the chat is idle.
 */
class TokenUsagePanel(
    project: Project,
    variant: Variant,
    modelDropdown: ModelDropdown,
) : BorderLayoutPanel() {
    enum class Variant { Agent, Ask }

    val autoApproveToggle: AutoApproveTogglePanel? = if (variant == Variant.Agent) AutoApproveTogglePanel(project) else null

    private val usageLabel = JBLabel()
    private val compressButton = JButton(TellaVanBundle.message("giga.code.agent.compaction.hovercard.compress")).apply {
        isEnabled = false
        toolTipText = TellaVanBundle.message("giga.code.agent.compaction.hovercard.disabled")
    }
    private var onCompress: () -> Unit = {}
    private var idle = false
    private var usageIndicatorVisible = true

    init {
        isOpaque = false
        border = JBUI.Borders.empty(2, 6)
        addToLeft(JPanel(FlowLayout(FlowLayout.LEFT, 4, 0)).apply {
            isOpaque = false
            add(modelDropdown)
            autoApproveToggle?.let { add(it) }
        })
        addToRight(JPanel(FlowLayout(FlowLayout.RIGHT, 4, 0)).apply {
            isOpaque = false
            add(usageLabel)
            add(compressButton)
        })
        compressButton.addActionListener { if (idle) onCompress() }
    }

    fun setOnCompress(action: () -> Unit) {
        onCompress = action
    }

    fun setUsageIndicatorVisible(visible: Boolean) {
        usageIndicatorVisible = visible
        usageLabel.isVisible = visible
        compressButton.isVisible = visible
    }

    /** Shows "used / context (percent)"; nothing is shown while the context length is unknown. */
    fun updateUsage(usedTokens: Long, contextLength: Long) {
        usageLabel.text = if (contextLength > 0) {
            "${formatTokens(usedTokens)} / ${formatTokens(contextLength)} (${usedTokens * 100 / contextLength}%)"
        } else ""
        usageLabel.isVisible = usageIndicatorVisible && contextLength > 0
    }

    /** Compacting is offered only while the chat is idle. */
    fun setIdle(idle: Boolean) {
        this.idle = idle
        compressButton.isEnabled = idle
        compressButton.toolTipText = if (idle) null else TellaVanBundle.message("giga.code.agent.compaction.hovercard.disabled")
    }

    private fun formatTokens(tokens: Long): String = if (tokens >= 1000) "${tokens / 1000}k" else tokens.toString()
}
