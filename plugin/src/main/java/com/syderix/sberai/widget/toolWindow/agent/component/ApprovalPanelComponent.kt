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
import javax.swing.JToggleButton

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
    private val alwaysButton = JButton(TellaVanBundle.message("giga.code.agent.approval.always"))
    private val options = JPanel(FlowLayout(FlowLayout.LEFT)).apply { isOpaque = false }
    private var onDecision: (approved: Boolean, always: Boolean) -> Unit = { _, _ -> }

    init {
        isVisible = false
        isFocusable = true
        border = JBUI.Borders.empty(6)
        add(JPanel(BorderLayout()).apply {
            isOpaque = false
            add(text, BorderLayout.CENTER)
            add(options, BorderLayout.SOUTH)
        }, BorderLayout.CENTER)
        add(JPanel(FlowLayout(FlowLayout.RIGHT)).apply {
            isOpaque = false
            add(rejectButton)
            add(alwaysButton)
            add(approveButton)
        }, BorderLayout.SOUTH)
        approveButton.addActionListener { decide(true, false) }
        rejectButton.addActionListener { decide(false, false) }
        alwaysButton.addActionListener { decide(true, true) }
    }

    /** Shows [description] and reports the user's choice to [onDecision]; [canAlwaysAllow] offers a rule that approves such calls from now on. */
    fun show(description: String, canAlwaysAllow: Boolean = false, onDecision: (approved: Boolean, always: Boolean) -> Unit) {
        text.text = description
        alwaysButton.isVisible = canAlwaysAllow
        options.isVisible = false
        this.onDecision = onDecision
        isVisible = true
        revalidate()
    }

    /**
     * Shows [question] with its [choices] and reports the chosen ones to [onAnswer] (null when rejected): a click on a
     * choice answers at once, unless [multiple] choices may be picked, then approve sends the picked ones.
     */
    fun ask(question: String, choices: List<String>, multiple: Boolean, onAnswer: (List<String>?) -> Unit) {
        val buttons = choices.map { JToggleButton(it) }
        show(question) { approved, _ -> onAnswer(if (approved) buttons.filter { it.isSelected }.map { it.text } else null) }
        options.removeAll()
        buttons.forEach { button ->
            options.add(button)
            if (!multiple) button.addActionListener { decide(true, false) }
        }
        options.isVisible = true
        revalidate()
    }

    /** Hides the card without a decision (the turn ended). */
    fun dismiss() {
        isVisible = false
    }

    /** Presses a button of the card: approve, reject, or approve and always allow. */
    fun decide(approved: Boolean, always: Boolean) {
        isVisible = false
        onDecision(approved, always)
    }
}
