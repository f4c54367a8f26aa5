/*
 * Renders one subagent run as a collapsible block: a header with an animated icon and title, and
 * below it a vertical list whose first entry is the task (with optional model), followed by one
 * component per shown message and, once supplied, a final report panel. updateMessages reconciles
 * the list with each new message snapshot by position, reusing assistant components with the same
 * id and replacing or trimming the rest, then recomputes visibility and the tool-use count in the
 * header. Collapsed, the list shows only the latest finished entry or the task panel, or nothing
 * once a report exists; clicking the header shows everything. A failure or a report swaps the
 * spinner for a static icon once.
 */
package com.syderix.sberai.widget.toolWindow.agent.component.message

import com.intellij.icons.AllIcons
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.ui.AnimatedIcon
import com.intellij.ui.components.JBLabel
import com.intellij.util.ui.JBUI
import com.syderix.sberai.agent.Message
import com.syderix.sberai.widget.TellaVanBundle
import com.syderix.sberai.widget.common.GrayablePanel
import com.syderix.sberai.widget.toolWindow.agent.UIUtils
import com.syderix.sberai.widget.toolWindow.agent.component.tool.ToolPanel
import com.syderix.sberai.widget.toolWindow.agent.component.tool.createExpandableTextPanel
import com.syderix.sberai.widget.toolWindow.chat.util.ChatUtils
import com.syderix.sberai.widget.toolWindow.chat.util.removeAndDispose
import java.awt.BorderLayout
import java.awt.Font
import javax.swing.BoxLayout
import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.border.EmptyBorder

class SubagentMessagesComponent(
    agentName: String,
    task: String,
    model: String?,
    private val project: Project,
) : GrayablePanel(BorderLayout()), Disposable {
    private val agentTitle = "Agent <b>${agentName}</b>"

    private val messagesPanel: JPanel = JPanel().apply {
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
        background = UIUtils.panelBackground
        border = EmptyBorder(JBUI.insets(4, 20, 0, 0))
    }

    /**
     * Set at most once, by the first updateMessages call that carries a report; it always sits
     * after the message components, which is why the count and index helpers subtract it.
     */
    private var taskReportPanel: JComponent? = null
    private var isExpanded = false
    private lateinit var headerPanel: ToolPanel
    /**
     * Guards removeSpinner so the icon is swapped only once, whether a failure or a report
     * triggers it.
     */
    private var isFinished = false
    /**
     * Kept so updateHeaderText can re-append the failed suffix whenever it rebuilds the title.
     */
    private var isFailed = false

    /**
     * Static icon that replaces the animated header icon when the run ends.
     */
    private val originalIcon: Icon = AllIcons.Toolwindows.ToolWindowInspection

    init {
        background = UIUtils.panelBackground
        headerPanel = ToolPanel.expandableHeader(
            text = agentTitle,
            icon = AnimatedIcon.Default()
        ) { toggleExpansion() }.apply {
            border = EmptyBorder(JBUI.insets(4, 4, 4, 0))
        }

        val taskPanel = JPanel(BorderLayout()).apply {
            background = UIUtils.panelBackground
            border = EmptyBorder(JBUI.insets(0, 4, 4, 4))

            val expandablePanel = createExpandableTextPanel(
                title = TellaVanBundle.message("giga.code.agent.subagents.task.title"),
                icon = AllIcons.Actions.MenuPaste,
                content = task
            )
            add(expandablePanel, BorderLayout.CENTER)

            model?.let {
                val modelLabel = JBLabel(TellaVanBundle.message("giga.code.agent.subagents.model.text", it)).apply {
                    font = font.deriveFont(Font.ITALIC)
                    foreground = UIUtils.grayTextColor
                    border = EmptyBorder(JBUI.insets(2, 21, 0, 0))
                }
                add(modelLabel, BorderLayout.SOUTH)
            }
        }
        messagesPanel.add(taskPanel)

        add(headerPanel, BorderLayout.NORTH)
        add(messagesPanel, BorderLayout.CENTER)
    }

    /**
     * Flipping the flag and then rerunning updateMessageVisibility applies the new view;
     * revalidate is needed because hiding or showing entries changes the layout size.
     */
    private fun toggleExpansion() {
        isExpanded = !isExpanded
        headerPanel.setExpanded(isExpanded)
        updateMessageVisibility()
        revalidate()
        repaint()
    }

    fun updateMessages(messages: List<Message>, taskReport: String? = null, failed: Boolean = false) {
        if (failed) {
            isFailed = true
            headerPanel.setText("$agentTitle failed")
            removeSpinner()
        }

        var hasChanges = false
        // Hidden assistant messages are dropped before indexing, so each position in
        // messagesToShow maps to one panel slot after the task panel.
        val messagesToShow = messages.filterNot { it is Message.AssistantMessage && !it.isVisible() }
        messagesToShow.forEachIndexed { messageIndex, message ->
            // Index 0 of the messages panel holds the task panel
            val componentIndex = messageIndex + 1

            val existingComponent = messagesPanel.components.getOrNull(componentIndex)
            // The submit-solution tool call is never rendered, but its slot is still consumed; any
            // component there other than the report panel is removed and disposed.
            if (message is Message.AssistantMessage && message.toolCallName == "system_subagent_submit_solution") {
                if (existingComponent != null && existingComponent !== taskReportPanel) {
                    messagesPanel.removeAndDispose(componentIndex)
                    hasChanges = true
                }
                return@forEachIndexed
            }
            when {
                existingComponent == null -> {
                    val messageComponent = createMessageComponent(message)
                    messagesPanel.add(messageComponent, componentIndex)
                    hasChanges = true
                }

                existingComponent is AssistantMessageComponent && message is Message.AssistantMessage -> {
                    // Captured before the update so a spinner that stopped during updateMessage
                    // still counts as a change, since it can alter which entry the collapsed view
                    // shows.
                    val toolCallComponentPresentBefore = existingComponent.isShowingSpinner
                    if (existingComponent.messageId == message.id) {
                        existingComponent.updateMessage(message)
                    } else {
                        // A different id at the same position means the list shifted, so the old
                        // component is disposed and a fresh one built rather than patched.
                        messagesPanel.removeAndDispose(componentIndex)
                        val newComponent = createMessageComponent(message)
                        messagesPanel.add(newComponent, componentIndex)
                        hasChanges = true
                    }

                    val pendingToolCallAfter = messagesPanel.components.getOrNull(componentIndex) as? AssistantMessageComponent
                    if (pendingToolCallAfter == null || toolCallComponentPresentBefore != pendingToolCallAfter.isShowingSpinner) {
                        hasChanges = true
                    }
                }

                else -> {
                    // Reached when the slot holds a component of the other kind, such as a user
                    // component where an assistant message now belongs.
                    messagesPanel.removeAndDispose(componentIndex)
                    val messageComponent = createMessageComponent(message)
                    messagesPanel.add(messageComponent, componentIndex)
                    hasChanges = true
                }
            }
        }

        // Trims trailing message components when the snapshot shrank, removing just before the
        // report panel so it stays last. Example: task, three messages and a report give a count
        // of 5 - 1 - 1 = 3; with two messages to show, index 5 - 2 = 3 is removed.
        while (messageComponentsCount() > messagesToShow.size) {
            messagesPanel.removeAndDispose(lastMessageComponentIndex())
            hasChanges = true
        }

        // Later calls carrying a different report do not replace the first one.
        if (taskReport != null && taskReportPanel == null) {
            taskReportPanel = createExpandableTextPanel(
                title = TellaVanBundle.message("giga.code.agent.subagents.report.title"),
                icon = AllIcons.Actions.Checked,
                content = taskReport
            ).apply {
                border = EmptyBorder(JBUI.insets(4))
            }
            messagesPanel.add(taskReportPanel!!)
            hasChanges = true
            removeSpinner()
        }

        // Visibility, header text and layout are recomputed only when a component was added,
        // removed or changed spinner state, so plain in-place updates skip the relayout.
        if (hasChanges) {
            updateMessageVisibility()
            updateHeaderText()
            revalidate()
            repaint()
        }
    }

    private fun messageComponentsCount(): Int {
        // Subtracts the task panel at index 0 and, when present, the trailing report panel.
        return messagesPanel.componentCount - 1 - if (taskReportPanel != null) 1 else 0
    }

    private fun lastMessageComponentIndex(): Int {
        return if (taskReportPanel != null) messagesPanel.componentCount - 2 else messagesPanel.componentCount - 1
    }

    private fun updateMessageVisibility() {
        val componentCount = messagesPanel.componentCount
        // With only the task panel in the list nothing is touched, so it keeps its current
        // visibility.
        if (componentCount <= 1) return

        if (isExpanded) {
            for (i in 0 until componentCount) {
                messagesPanel.getComponent(i).isVisible = true
            }
        } else {
            val hasTaskReport = taskReportPanel != null

            // Collapsed with a report, every entry in the list is hidden and only the header
            // remains.
            if (hasTaskReport) {
                for (i in 0 until componentCount) {
                    messagesPanel.getComponent(i).isVisible = false
                }
            } else {
                // Example: [task, user, assistant with spinner] yields index 1, so only the user
                // message shows; with no finished entry the result is -1 and the task panel shows
                // instead.
                val lastFinishedIndex = findLastFinishedComponentIndex()

                for (i in 0 until componentCount) {
                    messagesPanel.getComponent(i).isVisible = (i == 0 && lastFinishedIndex == -1) || i == lastFinishedIndex
                }
            }
        }
    }

    private fun findLastFinishedComponentIndex(): Int {
        // Stops above index 0 so the task panel is never chosen; the report panel matches neither
        // type and is skipped.
        for (i in messagesPanel.componentCount - 1 downTo 1) {
            val component = messagesPanel.getComponent(i)
            if (component is AssistantMessageComponent &&
                !component.isShowingSpinner
            ) {
                return i
            }
            if (component is UserMessageComponent) {
                return i
            }
        }
        return -1
    }

    /**
     * Throws IllegalArgumentException for anything other than a user or assistant message, so
     * updateMessages must only receive those kinds.
     */
    private fun createMessageComponent(message: Message): JComponent {
        return when (message) {
            is Message.AbstractUserMessage -> {
                UserMessageComponent(message, project)
            }
            is Message.AssistantMessage -> {
                AssistantMessageComponent(
                    message = message,
                    project = project,
                    contentInsets = JBUI.insets(0, 4, 4, 4)
                )
            }
            else -> throw IllegalArgumentException("Unsupported message type in subagent: $message")
        }
    }

    private fun updateHeaderText() {
        val messageComponents = messagesPanel.components.filterIsInstance<AssistantMessageComponent>()
        // Tool uses are counted from the assistant components currently in the panel that hold a
        // tool call component, not from the message list.
        val toolUseCount = messageComponents.count { it.toolCallComponent != null }

        val headerText = if (toolUseCount > 0) {
            val uses = when {
                toolUseCount == 1 -> TellaVanBundle.message("giga.code.agent.subagents.1.tool.use.text")
                // Chooses the wording by the last two digits. 1 takes the singular text; a last
                // digit of 2–4 (2, 23) takes the second form except 12–14; anything else (5, 11,
                // 14, 21) takes the general form.
                toolUseCount % 10 in 2..4 && toolUseCount % 100 !in 12..14 -> TellaVanBundle.message("giga.code.agent.subagents.2_4.tool.uses.text")
                else -> TellaVanBundle.message("giga.code.agent.subagents.tool.uses.text")
            }
            "$agentTitle ($toolUseCount $uses)"
        } else {
            agentTitle
        }

        // The failed suffix is reapplied here because rebuilding the title would otherwise drop
        // the one set in updateMessages.
        headerPanel.setText(if (isFailed) "$headerText failed" else headerText)
    }

    private fun removeSpinner() {
        if (isFinished) return
        isFinished = true
        headerPanel.setIcon(originalIcon)
    }

    override fun dispose() {
        // Only the list's tree is passed, covering the task, message and report components; the
        // header sits outside messagesPanel.
        ChatUtils.disposeTree(messagesPanel)
    }
}
