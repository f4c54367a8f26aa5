package com.syderix.sberai.widget.toolWindow.chat.component

import com.intellij.openapi.project.Project
import com.intellij.ui.components.JBLabel
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.components.BorderLayoutPanel
import com.syderix.sberai.widget.toolWindow.chat.input.AutoApproveTogglePanel
import java.awt.FlowLayout
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.JBPopupFactory
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JPanel

/**
 * Row under the chat input: the model picker, the auto-approve toggle (agent only) and how much of
 * the model's context the chat uses; hovering it shows the usage card, whose button (agent only)
 * compacts the context while the chat is idle.
 */
class TokenUsagePanel(
    project: Project,
    variant: Variant,
    modelDropdown: ModelDropdown,
) : BorderLayoutPanel() {
    enum class Variant { Agent, Ask }

    val autoApproveToggle: AutoApproveTogglePanel? = if (variant == Variant.Agent) AutoApproveTogglePanel(project) else null

    private val usageLabel = JBLabel()
    private var onCompress: () -> Unit = {}
    private var idle = false
    private var used = 0L
    private var total = 0L
    private val hoverCard = CompactionHoverCard(0, 0, false, CompactionHoverCard.Variant.valueOf(variant.name)) { if (idle) onCompress() }
    private var popup: JBPopup? = null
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
        })
        usageLabel.addMouseListener(object : MouseAdapter() {
            override fun mouseEntered(e: MouseEvent) {
                if (popup?.isVisible == true || !usageLabel.isShowing) return
                popup = JBPopupFactory.getInstance().createComponentPopupBuilder(hoverCard, null)
                    .setRequestFocus(false).setCancelOnClickOutside(true).createPopup()
                    .also { it.showUnderneathOf(usageLabel) }
            }
        })
    }

    fun setOnCompress(action: () -> Unit) {
        onCompress = action
    }

    fun setUsageIndicatorVisible(visible: Boolean) {
        usageIndicatorVisible = visible
        usageLabel.isVisible = visible
    }

    /** Shows "used / context (percent)"; nothing is shown while the context length is unknown. */
    fun updateUsage(usedTokens: Long, contextLength: Long) {
        usageLabel.text = if (contextLength > 0) {
            "${formatTokens(usedTokens)} / ${formatTokens(contextLength)} (${usedTokens * 100 / contextLength}%)"
        } else ""
        usageLabel.isVisible = usageIndicatorVisible && contextLength > 0
        used = usedTokens
        total = contextLength
        hoverCard.updateState(used, total, idle)
    }

    /** Compacting is offered only while the chat is idle. */
    fun setIdle(idle: Boolean) {
        this.idle = idle
        hoverCard.updateState(used, total, idle)
    }

    private fun formatTokens(tokens: Long): String = if (tokens >= 1000) "${tokens / 1000}k" else tokens.toString()
}
