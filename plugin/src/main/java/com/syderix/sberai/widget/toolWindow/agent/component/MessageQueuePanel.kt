/*
 * Shows queued chat messages as rows inside a rounded panel, each with send-now and delete
 * buttons, optionally topped by a paused row with a resume button. Callers push state through
 * update, which rebuilds all rows from the given list and hides the whole panel when the list is
 * empty. Button clicks do not change the panel themselves; they only pass the message id, or
 * nothing for resume, to the constructor callbacks, so the caller must call update again to show
 * the result. setTopRounded changes the corner style independently of the rows.
 */
package com.syderix.sberai.widget.toolWindow.agent.component

import com.intellij.openapi.util.text.StringUtil
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.components.BorderLayoutPanel
import com.syderix.sberai.agent.QueuedMessage
import com.syderix.sberai.util.UiUtils
import com.syderix.sberai.widget.TellaVanBundle
import com.syderix.sberai.widget.TellaVanIcons
import com.syderix.sberai.widget.TellaVanStyle
import com.syderix.sberai.widget.common.CornerLocation
import com.syderix.sberai.widget.common.RoundedPanel
import com.syderix.sberai.widget.common.button.RoundedButton
import com.syderix.sberai.widget.toolWindow.agent.UIUtils
import java.awt.BorderLayout
import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

class MessageQueuePanel(
    private val onSendNow: (id: String) -> Unit,
    private val onDelete: (id: String) -> Unit,
    private val onResume: () -> Unit
) : BorderLayoutPanel() {

    /**
     * Vertical stack of rows and separators; it is the only container that update clears and
     * refills.
     */
    private val rowsPanel = JPanel().apply {
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
        isOpaque = false
        border = JBUI.Borders.empty()
    }
    private val panel = RoundedPanel(
        backgroundColor = UIUtils.textInputBackground,
        borderColor = UIUtils.userMessageBorder,
        cornerLocation = CornerLocation.TOP
    ).apply {
        border = JBUI.Borders.empty(0, 1, 4, 1)
        dropTarget?.isActive = false
        add(rowsPanel, BorderLayout.CENTER)
    }

    init {
        isOpaque = false
        addToCenter(panel)
        // Stays hidden until an update arrives with at least one message.
        isVisible = false
    }

    fun setTopRounded(rounded: Boolean) {
        panel.setCornerLocationAndRepaint(if (rounded) CornerLocation.TOP else CornerLocation.NONE)
    }

    fun update(messages: List<QueuedMessage>, paused: Boolean, pausedByInterrupt: Boolean) {
        // The paused row is shown only alongside messages, so being paused with an empty queue
        // shows nothing.
        val showPausedRow = paused && messages.isNotEmpty()

        // Because showPausedRow requires messages, this reduces to an empty-queue check; the old
        // rows stay in rowsPanel but are hidden along with the panel.
        if (messages.isEmpty() && !showPausedRow) {
            isVisible = false
            return
        }

        rowsPanel.removeAll()

        // Tracks whether a separator is needed, so one goes between adjacent rows but never above
        // the first. For example, paused with two messages gives: paused row, separator, message,
        // separator, message.
        var first = true

        if (showPausedRow) {
            rowsPanel.add(createPausedRow(pausedByInterrupt))
            first = false
        }

        for (msg in messages) {
            if (!first) {
                rowsPanel.add(createSeparator())
            }
            rowsPanel.add(createMessageRow(msg))
            first = false
        }

        isVisible = true
        // Both the inner stack and this panel are revalidated, so a changed row count resizes the
        // panel within its parent.
        rowsPanel.revalidate()
        rowsPanel.repaint()
        revalidate()
        repaint()
    }

    private fun createPausedRow(pausedByInterrupt: Boolean): JComponent {
        val row = BorderLayoutPanel().apply {
            isOpaque = false
            border = JBUI.Borders.empty(3, 8, 3, 8)
        }

        val labelText = if (pausedByInterrupt) {
            TellaVanBundle.message("giga.code.chat.queue.paused.interrupted")
        } else {
            TellaVanBundle.message("giga.code.chat.queue.paused")
        }

        val label = JLabel(labelText).apply {
            font = TellaVanStyle.fonts.label
            foreground = UIUtils.labelForeground
        }
        row.addToCenter(label)

        val resumeBtn = RoundedButton(
            text = TellaVanBundle.message("giga.code.chat.queue.resume"),
            radius = 9,
            color = UIUtils.textInputBackground,
        ).apply {
            border = JBUI.Borders.empty(5, 8)
            foreground = UIUtils.grayTextColor
            addActionListener { onResume() }
        }
        row.addToRight(eastPanel(resumeBtn))

        // Captured at creation, so the paused row's height stays fixed when the BoxLayout has
        // spare space.
        return constrainHeight(row)
    }

    private fun createMessageRow(msg: QueuedMessage): JComponent {
        val row = BorderLayoutPanel().apply {
            isOpaque = false
            border = JBUI.Borders.empty(3, 8, 3, 8)
        }

        val queueIcon = JLabel(TellaVanIcons.queueListFiles).apply {
            border = JBUI.Borders.empty(0, 0, 0, 6)
        }
        row.addToLeft(queueIcon)

        // Newlines become spaces so the label stays on one line. The text is then shortened to
        // MAX_TEXT_CHARS with the ellipsis at the end, since no suffix is kept. The full original
        // text stays available in the tooltip.
        val singleLine = msg.text.replace('\n', ' ').trim()
        val displayText = StringUtil.shortenTextWithEllipsis(singleLine, MAX_TEXT_CHARS, 0)
        val textLabel = JLabel(displayText).apply {
            font = TellaVanStyle.fonts.label
            foreground = UIUtils.grayTextColor
            toolTipText = msg.text
        }
        row.addToCenter(textLabel)

        val sendNowButton = RoundedButton(
            icon = TellaVanIcons.queueSend,
            text = TellaVanBundle.message("giga.code.chat.queue.send"),
            radius = 9,
            color = UIUtils.textInputBackground,
        ).apply {
            border = JBUI.Borders.empty(5, 8)
            foreground = UIUtils.grayTextColor
            toolTipText = TellaVanBundle.message("giga.code.chat.queue.send.tooltip")
            // Each row captures its own message id; the row remains until the caller's next update
            // rebuilds the list.
            addActionListener { onSendNow(msg.id) }
        }

        val deleteButton = RoundedButton(
            icon = TellaVanIcons.queueDelete,
            radius = 9,
            color = UIUtils.textInputBackground,
        ).apply {
            // The button shows only an icon, so no gap is reserved for text.
            iconTextGap = 0
            border = JBUI.Borders.empty(5, 5)
            toolTipText = TellaVanBundle.message("giga.code.chat.queue.delete.tooltip")
            addActionListener { onDelete(msg.id) }
        }
        row.addToRight(eastPanel(sendNowButton, deleteButton))

        return constrainHeight(row)
    }

    /**
     * Lays the given buttons out left to right in a transparent box, so they sit together at the
     * row's right edge.
     */
    private fun eastPanel(vararg components: JComponent): JPanel =
        JPanel().apply {
            isOpaque = false
            layout = BoxLayout(this, BoxLayout.X_AXIS)
            components.forEach(::add)
        }

    private fun createSeparator(): JComponent =
        JPanel().apply {
            isOpaque = true
            background = UIUtils.textInputBorderColor
            // The separator is one pixel scaled for HiDPI. Its unbounded maximum width lets it
            // span the full stack while its height stays fixed.
            val h = JBUI.scale(1)
            preferredSize = java.awt.Dimension(0, h)
            minimumSize = java.awt.Dimension(0, h)
            maximumSize = java.awt.Dimension(Int.MAX_VALUE, h)
            border = JBUI.Borders.empty()
        }

    // Keeps rows from stretching vertically inside the BoxLayout.
    private fun constrainHeight(component: JComponent): JComponent {
        component.alignmentX = java.awt.Component.LEFT_ALIGNMENT
        // The height is frozen at the preferred height measured now, so a row must be fully built
        // before this call.
        component.maximumSize = java.awt.Dimension(Int.MAX_VALUE, component.preferredSize.height)
        return component
    }

    companion object {
        /**
         * Display limit in characters for a message preview; the tooltip still holds the full
         * text.
         */
        private const val MAX_TEXT_CHARS = 80
    }
}
