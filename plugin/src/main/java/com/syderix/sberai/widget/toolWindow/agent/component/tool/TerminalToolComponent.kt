/*
 * Renders an agent's shell-command tool call as a rounded card: a header with a status icon, the
 * wrapped command text and a collapse arrow, above a read-only editor that shows the command's
 * output. Each status change goes through updateComponent, which builds the card on the first call
 * and afterwards only refreshes the icon, the output text and panel visibility. The output editor
 * and its scroll pane are created lazily the first time the status is running, success or
 * rejected, and are reused after that; dispose releases the editor. A failed status adds a warning
 * panel below the card, and its text is not refreshed on later calls.
 */
package com.syderix.sberai.widget.toolWindow.agent.component.tool

import com.intellij.icons.AllIcons
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.LogicalPosition
import com.intellij.openapi.editor.ScrollType
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.project.Project
import com.intellij.ui.AnimatedIcon
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.components.JBTextArea
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import com.syderix.sberai.agent.ExecuteCommandToolCall
import com.syderix.sberai.agent.ToolCallStatus
import com.syderix.sberai.widget.TellaVanBundle
import com.syderix.sberai.widget.TellaVanIcons
import com.syderix.sberai.widget.TellaVanStyle
import com.syderix.sberai.widget.common.RoundedPanel
import com.syderix.sberai.widget.toolWindow.agent.UIUtils
import java.awt.BorderLayout
import java.awt.Cursor
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JPanel

class TerminalToolComponent(
    tool: ExecuteCommandToolCall,
    project: Project
) : AbstractToolComponent<ExecuteCommandToolCall>(
    tool,
    project
) {
    /**
     * Upper bound in pixels for the output scroll pane; shorter output shrinks the pane to fit,
     * and longer output scrolls inside it.
     */
    private val maxHeight = 300

    // Terminal UI components
    private val iconLabel = JBLabel()
    /**
     * A read-only, transparent, word-wrapping text area is used so that long commands wrap onto
     * several lines; the drop target is switched off so content can't be dropped into it.
     */
    private val commandLabel = JBTextArea(tool.command).apply {
        foreground = UIUtils.labelForeground
        font = TellaVanStyle.fonts.small
        isEditable = false
        lineWrap = true
        wrapStyleWord = true
        isOpaque = false
        background = UIUtil.TRANSPARENT_COLOR
        dropTarget?.isActive = false
    }
    private val expandButton = JBLabel()
    /**
     * Null until the first updateComponent call, which uses it as the marker that the card has
     * already been built.
     */
    private var terminalPanel: RoundedPanel? = null
    private var errorPanel: ToolPanel? = null
    private var contentPanel: JPanel? = null
    /**
     * Created by ensureOutputPanel; an EditorFactory editor must be released through
     * releaseEditor, which dispose does.
     */
    private var outputEditor: Editor? = null
    private var scrollPane: JBScrollPane? = null

    /**
     * Tracks the arrow state; updateTerminalContent resets it to true whenever it has to reveal a
     * hidden content panel.
     */
    private var isExpanded = true

    init {
        layout = BorderLayout()
        updateComponent()
    }

    /**
     * The error check runs after both branches, so a call that first sees FAILED adds the warning
     * even when the card was built in the same call.
     */
    override fun updateComponent() {
        if (terminalPanel == null) {
            initializeTerminalUI()
        } else {
            updateTerminalContent()
        }
        if (toolCall.status == ToolCallStatus.FAILED) {
            createOrUpdateErrorPanel()
        }
    }

    /**
     * The warning uses the tool's error message, or a bundled fallback when that is null; the
     * panel is added only while errorPanel is null, so the text shown is the one from the first
     * failed update.
     */
    private fun createOrUpdateErrorPanel() {
        val message = toolCall.errorMessage ?: TellaVanBundle.message("giga.code.agent.terminal.failed")
        if (errorPanel == null) {
            errorPanel = ToolPanel.simple(
                message,
                TellaVanIcons.warning,
                toolCall.errorMessage
            ).apply {
                border = JBUI.Borders.emptyTop(4)
            }
            add(errorPanel!!, BorderLayout.SOUTH)
            revalidate()
            repaint()
        }
    }

    private fun initializeTerminalUI() {
        val backgroundColor = UIUtils.toolHeaderBackground
        val linesColor = UIUtils.editorBackground
        val borderColor = UIUtils.toolBorderColor

        // The header and content panel are added before headerHeight is set, and headerHeight is
        // the header's preferred height plus 14; for example, a 20 px header gives 34.
        terminalPanel = RoundedPanel(
            radius = 16,
            backgroundColor = linesColor,
            borderColor = borderColor,
            headerBackground = backgroundColor
        ).apply {
            layout = BorderLayout()
            border = JBUI.Borders.empty(8, 1)

            // Create header panel
            val header = createHeaderPanel()
            add(header, BorderLayout.NORTH)

            // Create content panel
            contentPanel = createContentPanel()
            add(contentPanel!!, BorderLayout.CENTER)

            // Set header height to match header panel height
            headerHeight = header.preferredSize.height + 14
        }

        // updateTerminalContent runs right after the build so the first render already reflects
        // the current status; revalidate and repaint are needed because the children are added
        // after construction.
        add(terminalPanel!!, BorderLayout.CENTER)
        updateTerminalContent()
        revalidate()
        repaint()
    }

    /**
     * The icon is fixed at 16x16 on the left, the command fills the middle and the arrow sits on
     * the right; these are fields so updateTerminalContent and toggleExpanded can change them
     * later.
     */
    private fun createHeaderPanel(): JPanel {
        return JPanel(BorderLayout()).apply {
            isOpaque = false
            border = JBUI.Borders.empty(2, 8)

            // Left panel with icon only
            val leftPanel = JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)).apply {
                isOpaque = false
                iconLabel.preferredSize = Dimension(16, 16)
                add(iconLabel)
            }

            // Center panel with command text
            val centerPanel = JPanel(BorderLayout()).apply {
                isOpaque = false
                border = JBUI.Borders.emptyLeft(6)
                commandLabel.let { add(it, BorderLayout.CENTER) }
            }

            add(leftPanel, BorderLayout.WEST)
            add(centerPanel, BorderLayout.CENTER)

            // Expand/collapse button on the right
            expandButton.icon = AllIcons.General.ArrowUp
            expandButton.cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
            expandButton.isVisible = false // Initially hidden
            // The listener is attached only once, because this method runs only from
            // initializeTerminalUI, which runs only while terminalPanel is null.
            expandButton.addMouseListener(object : MouseAdapter() {
                override fun mouseClicked(e: MouseEvent) {
                    toggleExpanded()
                }
            })

            add(expandButton, BorderLayout.EAST)
        }
    }

    /**
     * Starts hidden with a 1 px top line that separates it from the header; ensureOutputPanel
     * fills it and updateTerminalContent shows it.
     */
    private fun createContentPanel(): JPanel {
        return JPanel(BorderLayout()).apply {
            isOpaque = false
            isVisible = false // Initially hidden
            border = JBUI.Borders.compound(
                JBUI.Borders.emptyTop(6),
                JBUI.Borders.customLine(UIUtils.toolBorderColor, 1, 0, 0, 0)
            )
        }
    }

    /**
     * Flips only the content panel's visibility and the arrow icon; the editor and its text stay
     * as they are, so collapsing discards nothing.
     */
    private fun toggleExpanded() {
        isExpanded = !isExpanded

        expandButton.icon = if (isExpanded) AllIcons.General.ArrowUp else AllIcons.General.ArrowDown
        contentPanel?.isVisible = isExpanded

        // Revalidate the terminal panel to update its size
        terminalPanel?.revalidate()
        terminalPanel?.repaint()
    }

    private fun updateTerminalContent() {
        val showOutput = toolCall.status in listOf(
            ToolCallStatus.RUNNING,
            ToolCallStatus.SUCCESS,
            ToolCallStatus.REJECTED
        )
        // Only RUNNING gets the spinning icon; every other status shows the console icon.
        val isRunning = toolCall.status == ToolCallStatus.RUNNING

        // Update icon
        iconLabel.icon = if (isRunning) AnimatedIcon.Default() else AllIcons.Debugger.Console

        // Always show expand button if tool has output-related statuses
        if (showOutput) {
            // Rejected always shows a bundled message, even when a result exists. Success trims
            // trailing newlines from the result, or uses a bundled message when the result is
            // null. Running shows the partial result, or an empty string. For example, a success
            // result of "ok" followed by two newlines is shown as "ok".
            val output = when (toolCall.status) {
                ToolCallStatus.REJECTED -> TellaVanBundle.message("giga.code.agent.terminal.rejected")
                ToolCallStatus.SUCCESS -> toolCall.result?.trimEnd('\n') ?: TellaVanBundle.message("giga.code.agent.terminal.success")
                else -> toolCall.result ?: ""
            }

            // The editor must exist before the text is set, because updateOutputText does nothing
            // while outputEditor is null.
            ensureOutputPanel()
            updateOutputText(output)

            // Show content panel and ensure it's expanded by default, but always show button
            if (contentPanel?.isVisible == false) {
                contentPanel?.isVisible = true
                isExpanded = true
                expandButton.icon = AllIcons.General.ArrowUp
                terminalPanel?.revalidate()
            }
            expandButton.isVisible = true // Always show expand button for output-related statuses
        } else {
            // Only hide the entire panel for non-output statuses
            expandButton.isVisible = false
            // Any other status, FAILED included, hides both the arrow and the content panel.
            contentPanel?.isVisible = false
        }
    }

    /**
     * Creates the output viewer once; later calls return immediately, so the content panel never
     * receives a second wrapper.
     */
    private fun ensureOutputPanel() {
        if (outputEditor != null) return

        val eFactory = EditorFactory.getInstance()
        val document = eFactory.createDocument("")
        // A viewer on an empty document, cast to EditorEx so that setBorder is available; the
        // settings strip the gutter, margin, caret row and extra trailing space so only the text
        // shows.
        outputEditor = (eFactory.createViewer(document, project) as EditorEx).apply {
            with(settings) {
                isLineNumbersShown = false
                isWhitespacesShown = false
                isLineMarkerAreaShown = false
                isIndentGuidesShown = false
                isFoldingOutlineShown = false
                additionalColumnsCount = 0
                additionalLinesCount = 0
                isRightMarginShown = false
                isCaretRowShown = false
                isAdditionalPageAtBottom = false
            }
            setBorder(null)
            contentComponent.dropTarget?.isActive = false
        }

        // Wrap editor in scroll pane
        scrollPane = JBScrollPane(JPanel(BorderLayout()).apply {
            // The padded panel's background fills the area beside the scrollbar; horizontal
            // scrolling is turned off, so the width follows the card.
            background = UIUtils.editorBackground // Background under scrollbar
            border = JBUI.Borders.empty(6, 14, 6, 14)
            add(outputEditor!!.component, BorderLayout.CENTER)
        }).apply {
            border = null
            verticalScrollBarPolicy = JBScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED
            horizontalScrollBarPolicy = JBScrollPane.HORIZONTAL_SCROLLBAR_NEVER

            // Set initial size constraints
            preferredSize = Dimension(preferredSize.width, maxHeight)
            maximumSize = Dimension(Int.MAX_VALUE, maxHeight)
        }

        // Add scroll pane to the content panel
        val wrapper = JPanel(BorderLayout()).apply {
            isOpaque = false
        }
        wrapper.add(scrollPane!!, BorderLayout.CENTER)
        // contentPanel is always set by initializeTerminalUI before the first update reaches this
        // point, so this add finds it.
        contentPanel?.add(wrapper, BorderLayout.CENTER)
    }

    /**
     * Carriage returns are normalized because IntelliJ documents accept only LF separators, and
     * setText has to run inside a write action; for example, "a", CRLF, "b", CR, "c" becomes three
     * lines. The pane is resized before it scrolls, so the scroll uses the new height.
     */
    private fun updateOutputText(text: String) {
        outputEditor?.document?.let {
            ApplicationManager.getApplication().runWriteAction(Runnable {
                it.setText(text.replace("\r\n", "\n").replace('\r', '\n'))
            })
            updateScrollPaneHeight()
            scrollToBottom()
        }
    }

    /**
     * validate lays out the pane first so the scrollbar maximum matches the new content. The
     * editor's last line (0 for an empty document) is then made visible, and the outer scrollbar
     * is pushed to its maximum.
     */
    private fun scrollToBottom() {
        outputEditor?.let { editor ->
            scrollPane?.let { scroll ->
                // Force layout to ensure all components are properly initialized
                scroll.validate()

                // Scroll to the last line
                val lastLine = maxOf(0, editor.document.lineCount - 1)
                editor.scrollingModel.scrollTo(
                    LogicalPosition(lastLine, 0),
                    ScrollType.MAKE_VISIBLE
                )

                scroll.verticalScrollBar.value = scroll.verticalScrollBar.maximum
            }
        }
    }

    private fun updateScrollPaneHeight() {
        // Returns early until ensureOutputPanel has created both the editor and the scroll pane.
        val editor = outputEditor as? EditorEx ?: return
        val scroll = scrollPane ?: return

        val lineCount = editor.document.lineCount
        val lineHeight = editor.lineHeight
        // Worked example: 5 lines at 17 px give 97 px; 20 lines give 352, which is capped at 300.
        val contentHeight = lineCount * lineHeight + 12 // Add padding

        val newHeight = if (contentHeight <= maxHeight) contentHeight else maxHeight
        scroll.preferredSize = Dimension(scroll.preferredSize.width, newHeight)
        scroll.maximumSize = Dimension(Int.MAX_VALUE, newHeight)
        scroll.revalidate()
    }

    /**
     * Clears the field after releasing, so a second call does nothing.
     */
    override fun dispose() {
        outputEditor?.let {
            EditorFactory.getInstance().releaseEditor(it)
            outputEditor = null
        }
    }
}
