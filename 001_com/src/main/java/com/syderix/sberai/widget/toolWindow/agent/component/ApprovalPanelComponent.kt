package com.syderix.sberai.widget.toolWindow.agent.component

import com.syderix.sberai.widget.TellaVanStyle
import com.intellij.ui.components.JBTextArea
import com.intellij.util.ui.JBUI
import com.syderix.sberai.widget.TellaVanBundle
import java.awt.BorderLayout
import java.awt.FlowLayout
import java.awt.Font
import javax.swing.JButton
import javax.swing.JPanel

/**
 * Monospace font sized like the widget label font.
 */
private fun monospaceFont(): Font {
    // Only the label font's size carries over; style is always PLAIN.
    val base = TellaVanStyle.fonts.label
    return Font("Monospaced", Font.PLAIN, base.size)
}

/**
 * Card asking the user to approve or reject a pending agent action; hidden while nothing waits.
 */
class ApprovalPanelComponent : JPanel(BorderLayout()) {
    private val text = JBTextArea().apply {
        isEditable = false
        lineWrap = true
        font = monospaceFont()
    }
    private val approveButton = JButton(TellaVanBundle.message("giga.code.agent.approval.approve"))
    private val rejectButton = JButton(TellaVanBundle.message("giga.code.agent.approval.reject"))
    private var onDecision: (Boolean) -> Unit = {}

    init {
        isVisible = false
        isFocusable = true
        border = JBUI.Borders.empty(6)
        add(text, BorderLayout.CENTER)
        add(JPanel(FlowLayout(FlowLayout.RIGHT)).apply {
            isOpaque = false
            add(rejectButton)
            add(approveButton)
        }, BorderLayout.SOUTH)
        approveButton.addActionListener { decide(true) }
        rejectButton.addActionListener { decide(false) }
    }

    /** Shows [description] and reports the user's choice (true = approved) to [onDecision]. */
    fun show(description: String, onDecision: (Boolean) -> Unit) {
        text.text = description
        this.onDecision = onDecision
        isVisible = true
        revalidate()
    }

    private fun decide(approved: Boolean) {
        isVisible = false
        onDecision(approved)
    }
}
