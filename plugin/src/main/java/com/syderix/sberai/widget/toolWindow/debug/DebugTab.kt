/*
 * Shows debug messages as timestamped cards in a scrolling tool window panel, under a row of
 * buttons that drive ContextManagerService, clear the cards or toggle auto-scroll. Construction
 * and addNotify publish the panel as the companion's instance, which DebugProvider reads to
 * deliver messages, and removeNotify withdraws it. addMessage appends a card and, while
 * auto-scroll is on, moves the view to the bottom after layout.
 */
package com.syderix.sberai.widget.toolWindow.debug

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.SimpleToolWindowPanel
import com.intellij.ui.AnimatedIcon
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.components.JBTextArea
import com.intellij.ui.components.panels.HorizontalLayout
import com.intellij.ui.components.panels.VerticalLayout
import com.intellij.util.ui.JBUI
import com.syderix.sberai.service.context.ContextManagerService
import com.syderix.sberai.widget.TellaVanIcons
import com.syderix.sberai.widget.common.RoundedPanel
import com.syderix.sberai.widget.common.RoundedTextArea
import com.syderix.sberai.widget.common.button.RoundedButton
import com.syderix.sberai.widget.common.button.TextButton
import com.syderix.sberai.widget.toolWindow.WithActionGroups
import java.awt.BorderLayout
import java.awt.Font
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import javax.swing.BorderFactory
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.SwingConstants
import javax.swing.SwingUtilities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DebugTab(
    val project: Project
) : SimpleToolWindowPanel(true, false), WithActionGroups {

    companion object {

        /**
         * Holds the most recently constructed or shown tab while it is on screen. DebugProvider
         * delivers buffered messages to it.
         */
        var instance: DebugTab? = null
            private set

        /**
         * Medium-length localized time with no date, used for each card's footer timestamp.
         */
        private val FORMATTER = DateTimeFormatter.ofLocalizedTime(FormatStyle.MEDIUM)

        /**
         * Cap on the cards kept in messageList; addMessage removes the oldest ones beyond it.
         */
        private const val MAX_MESSAGES = 300
    }

    private val textArea = RoundedTextArea(placeHolder = "Find indexes")

    /**
     * Holds one RoundedPanel card per message, stacked top to bottom with 10 scaled pixels between
     * them.
     */
    private val messageList = JPanel(VerticalLayout(JBUI.scale(10))).apply {
        border = BorderFactory.createEmptyBorder(8, 0, 0, 0)
    }

    private val spinner = JLabel(AnimatedIcon.Default(), SwingConstants.RIGHT)

    /**
     * Only a vertical scrollbar can appear, so long lines rely on the cards' line wrapping.
     */
    private val scrollPane = JBScrollPane(
        messageList,
        JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
        JScrollPane.HORIZONTAL_SCROLLBAR_NEVER,
    )

    /**
     * While true, each added message and each re-enabling of auto-scroll moves the view to the
     * bottom.
     */
    private var autoScroll = true

    init {
        // Registers the tab at once, so DebugProvider can deliver messages even before addNotify
        // runs.
        instance = this
        textArea.rows = 2
        scrollPane.border = JBUI.Borders.empty()
        scrollPane.verticalScrollBar.autoscrolls = true
        spinner.isVisible = false
        val terminateButton = TextButton("Terminate").apply {
            this.addActionListener {
                // Runs on the event thread, unlike Kill and Health, which hand their calls to a
                // fresh coroutine on Dispatchers.Default so the click handler returns at once.
                ContextManagerService.getInstance().terminate()
            }
        }
        val killButton = TextButton("Kill").apply {
            this.addActionListener {
                CoroutineScope(Dispatchers.Default).launch {
                    ContextManagerService.getInstance().kill()
                }
            }
        }
        val healthButton = TextButton("Health").apply {
            this.addActionListener {
                CoroutineScope(Dispatchers.Default).launch {
                    ContextManagerService.getInstance().checkHealth()
                }
            }
        }
        val deleteButton = RoundedButton(TellaVanIcons.delete).apply {
            this.addActionListener {
                // Removing children needs revalidate and repaint so the emptied list is laid out
                // and drawn again.
                messageList.removeAll()
                messageList.revalidate()
                messageList.repaint()
            }
        }
        val scrollButton = RoundedButton(AllIcons.Ide.UpDown).apply {
            this.addActionListener {
                this.toolTipText = "Toggle Auto Scroll"
                // Flips the mode; turning it on scrolls to the bottom at once, and the icon shows
                // UpDown while on and Gift while off.
                setAutoScroll(!autoScroll)
                this.icon = if (autoScroll) AllIcons.Ide.UpDown else AllIcons.Ide.Gift
            }
        }
        val contentPanel = JPanel(BorderLayout())
        val buttonsPanel = JPanel(HorizontalLayout(JBUI.scale(8)))
        buttonsPanel.border = JBUI.Borders.empty(8, 0, 8, 0)
        buttonsPanel.add(terminateButton)
        buttonsPanel.add(killButton)
        buttonsPanel.add(healthButton)
        buttonsPanel.add(deleteButton)
        buttonsPanel.add(scrollButton)
        contentPanel.add(buttonsPanel, BorderLayout.NORTH)
        contentPanel.add(scrollPane, BorderLayout.CENTER)
        setContent(contentPanel)
    }

    // A tab taken off screen (removed, or its tool window or project closed) is no longer the
    // one DebugProvider writes to; shown again, it is.
    override fun addNotify() {
        super.addNotify()
        instance = this
    }

    override fun removeNotify() {
        super.removeNotify()
        // The identity check keeps a newer tab registered when an older one is taken off screen
        // after it.
        if (instance === this) instance = null
    }

    private fun setAutoScroll(value: Boolean) {
        this.autoScroll = value
        if (value) scrollToTheEnd()
    }

    override fun getActionGroups() = listOf<ActionGroup>()

    /**
     * Must run on the Swing event thread, as DebugProvider arranges with invokeLater. A non-null
     * source becomes a header label, and the footer always shows the time the card was added.
     */
    fun addMessage(text: String, source: String? = null) {
        val area = JBTextArea(text).apply {
            this.wrapStyleWord = true
            this.lineWrap = true
            this.isOpaque = false
            this.isEditable = false
            this.font = Font("Arial", Font.PLAIN, 12)
        }
        val panel = RoundedPanel(area)
        // header
        if (source != null) {
            val sourceLabel = JLabel(source)
            panel.add(sourceLabel, BorderLayout.NORTH)
        }
        // footer
        val timeLabel = JLabel(FORMATTER.format(LocalDateTime.now()), SwingConstants.RIGHT).apply {
            this.font = this.font.deriveFont(11f)
            this.border = JBUI.Borders.emptyTop(8)
        }
        panel.add(timeLabel, BorderLayout.SOUTH)
        // Drops cards from the front, oldest first, while more than MAX_MESSAGES are present, then
        // appends the new one at the end.
        while (messageList.componentCount > MAX_MESSAGES) messageList.remove(0)
        messageList.add(panel)
        messageList.revalidate()
        messageList.repaint()
        scrollToTheEnd()
    }

    private fun scrollToTheEnd() {
        // The double invokeLater queues the scroll behind the layout pass that revalidate
        // schedules, so maximum already counts the new card; with auto-scroll off nothing happens.
        if (autoScroll) SwingUtilities.invokeLater {
            SwingUtilities.invokeLater {
                val sb = scrollPane.verticalScrollBar
                sb.value = sb.maximum
            }
        }
    }

}
