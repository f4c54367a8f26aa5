package com.syderix.sberai.widget.toolWindow.agent.component.tool

import com.intellij.icons.AllIcons
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBScrollPane
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.components.BorderLayoutPanel
import com.syderix.sberai.agent.TodoWriteToolCall
import com.syderix.sberai.agent.TodoWriteToolCall.TodoStatus.COMPLETED
import com.syderix.sberai.agent.TodoWriteToolCall.TodoStatus.IN_PROGRESS
import com.syderix.sberai.service.logging.LoggingService
import com.syderix.sberai.util.UiUtils
import com.syderix.sberai.widget.TellaVanBundle
import com.syderix.sberai.widget.TellaVanStyle
import com.syderix.sberai.widget.common.CornerLocation
import com.syderix.sberai.widget.common.RoundedPanel
import com.syderix.sberai.widget.toolWindow.agent.UIUtils
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Cursor
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTextArea

/**
 * Set scrollableContent to wrap the rows in a scroll pane whose height is capped at about six
 * rows. The three labels are declared above the init block, so they already exist when
 * initializeUI builds the header from them.
 */
open class TodoToolPanel(
    private var isExpanded: Boolean = false,
    private val scrollableContent: Boolean = false,
    private val backgroundColor: Color = UIUtils.editorBackground,
) : BorderLayoutPanel() {
    private val titleLabel: JLabel =
        JLabel(
            TellaVanBundle.message("giga.code.agent.todo.list.title"),
        ).apply {
            foreground = UIUtils.labelForeground
            font = TellaVanStyle.fonts.defaultSemibold
            border = JBUI.Borders.empty(0, 7, 0, 0)
            alignmentY = BOTTOM_ALIGNMENT
        }

    /**
     * Holds the "completed/total" count, which is refreshed by updateComponent and left empty
     * until the first update.
     */
    private val statsLabel: JLabel =
        JLabel().apply {
            font = TellaVanStyle.fonts.default
            foreground = UIUtils.grayTextColor
            border = JBUI.Borders.empty(0, 4, 1, 0)
            alignmentY = BOTTOM_ALIGNMENT
        }

    /**
     * Because this label has its own mouse listener, Swing delivers clicks on it to the label
     * rather than to the header, so a click on the arrow toggles only once.
     */
    private val expandButton: JBLabel =
        JBLabel(AllIcons.General.ArrowDown).apply {
            cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
            addMouseListener(
                object : MouseAdapter() {
                    override fun mouseClicked(e: MouseEvent) {
                        toggleExpanded()
                    }
                },
            )
        }

    /**
     * These are assigned in initializeUI during construction, so they are set before any other
     * method can run.
     */
    private lateinit var panel: RoundedPanel
    private lateinit var headerPanel: JPanel
    private lateinit var contentPanel: BorderLayoutPanel

    init {
        initializeUI()
    }

    private fun initializeUI() {
        panel = createMainPanel()
        headerPanel = createHeaderPanel()
        contentPanel = createContentPanel()
        panel.add(headerPanel, BorderLayout.NORTH)
        panel.add(contentPanel, BorderLayout.CENTER)
        // This runs after the header is built so that its preferred height is known, and it tells
        // the rounded frame how tall its header band is.
        panel.headerHeight = 16 + headerPanel.preferredSize.height
        // Drag-and-drop is switched off on the frame if it has a drop target.
        panel.dropTarget?.isActive = false
        add(panel, BorderLayout.CENTER)
        // Without this call the body would stay visible even when the panel starts collapsed.
        applyExpandedState()
    }

    fun updateComponent(toolCall: TodoWriteToolCall) {
        val completedTasks = toolCall.todos.filter { it.status == COMPLETED }
        statsLabel.text = "${completedTasks.size}/${toolCall.todos.size}"

        contentPanel.removeAll()

        val itemsPanel =
            JPanel().apply {
                background = backgroundColor
                border = JBUI.Borders.empty(0, 2)
                layout = BoxLayout(this, BoxLayout.Y_AXIS)
                isOpaque = false
                toolCall.todos.forEachIndexed { index, item ->
                    if (index > 0) {
                        add(Box.createVerticalStrut(0))
                    }
                    add(createTodoItemRow(item))
                }
            }

        val mayBeScrollPane =
            if (scrollableContent) {
                // The viewport height is the average row height times six, but never more than the
                // full list. For example, 10 rows totalling 500px give 50*6=300, while 5 rows
                // totalling 250px give min(250, 300)=250.
                JBScrollPane(itemsPanel).apply {
                    border = null
                    background = backgroundColor
                    viewport.background = backgroundColor
                    val maxItemsToShow = 6
                    val preferredHeight =
                        itemsPanel.preferredSize.height / toolCall.todos.size * maxItemsToShow
                    preferredSize = preferredSize.apply {
                        height = minOf(
                            itemsPanel.preferredSize.height,
                            preferredHeight,
                        )
                    }
                    verticalScrollBarPolicy = JBScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED
                    horizontalScrollBarPolicy = JBScrollPane.HORIZONTAL_SCROLLBAR_NEVER
                }
            } else {
                itemsPanel
            }
        contentPanel.addToCenter(mayBeScrollPane)

        // The components are swapped after the panel may already be shown, so the layout and
        // painting must be redone.
        contentPanel.revalidate()
        contentPanel.repaint()
    }

    /**
     * Subclasses can override this to give the card a different frame, and the header and body are
     * placed into whatever panel it returns.
     */
    protected open fun createMainPanel(): RoundedPanel =
        RoundedPanel(
            cornerLocation = CornerLocation.ALL,
            headerBackground = UIUtils.toolHeaderBackground,
            borderColor = UIUtils.toolBorderColor,
            backgroundColor = backgroundColor,
        ).apply {
            border = JBUI.Borders.empty(8, 1)
        }

    private fun createHeaderPanel(): BorderLayoutPanel =
        BorderLayoutPanel().apply {
            isOpaque = false
            border = JBUI.Borders.empty(0, 4, 1, 7)
            cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
            addMouseListener(
                object : MouseAdapter() {
                    override fun mouseClicked(e: MouseEvent) {
                        toggleExpanded()
                    }
                },
            )

            val leftPanel =
                JPanel().apply {
                    isOpaque = false
                    layout = BoxLayout(this, BoxLayout.X_AXIS)
                    add(titleLabel)
                    add(UiUtils.createHorizontalStrut(4))
                    add(statsLabel)
                }

            addToLeft(leftPanel)
            addToRight(expandButton)
        }

    private fun createContentPanel(): BorderLayoutPanel =
        BorderLayoutPanel().apply {
            isOpaque = false
            border = JBUI.Borders.emptyTop(6)
        }

    /**
     * Only the collapsed-to-expanded change is logged, not collapsing.
     */
    private fun toggleExpanded() {
        isExpanded = !isExpanded
        applyExpandedState()
        if (isExpanded) {
            LoggingService.instance.log("chat_window.agent.toolpanel.todo.expanded")
        }
    }

    private fun applyExpandedState() {
        expandButton.icon =
            if (isExpanded) {
                AllIcons.General.ArrowUp
            } else {
                AllIcons.General.ArrowDown
            }
        contentPanel.isVisible = isExpanded

        // validate lays the panel out right away, so the visibility change takes effect before the
        // repaint.
        validate()
        repaint()
    }

    private fun createTodoItemRow(item: TodoWriteToolCall.TodoItem): JPanel {
        // The colour is the gray text colour at half opacity (alpha 128 of 255), used for the
        // checkbox icon and for the text of items that are not in progress.
        val color = Color(UIUtils.grayTextColor.red, UIUtils.grayTextColor.green, UIUtils.grayTextColor.blue, 128)

        // Only the in-progress item gets the full label colour, which makes it stand out from the
        // dimmed completed and pending items.
        val textColor = if (item.status == IN_PROGRESS) UIUtils.labelForeground else color

        val checkboxLabel =
            JLabel(createCheckboxIcon(color, item.status)).apply {
                border = JBUI.Borders.empty(0, 0, 0, 6)
            }

        val textArea =
            JTextArea(item.content).apply {
                border = JBUI.Borders.emptyBottom(2)
                font = TellaVanStyle.fonts.default
                foreground = textColor
                lineWrap = true
                wrapStyleWord = true
                isEditable = false
                isFocusable = false
                isOpaque = false
            }

        val layout = BorderLayout()
        return object : JPanel(layout) {
            // The text area's width is set to the space left beside the checkbox before its
            // preferred height is read, so the height reflects the real wrapping. The checkbox
            // alignment is then chosen from that height.
            override fun doLayout() {
                val availableWidth = width - insets.left - insets.right
                if (availableWidth > 0) {
                    // The checkbox's width and right inset are subtracted, and the result is
                    // clamped at zero for very narrow rows.
                    val textWidth = maxOf(0, availableWidth - checkboxLabel.preferredSize.width - checkboxLabel.insets.right)

                    // Update text area size based on available width
                    textArea.setSize(textWidth, Int.MAX_VALUE)

                    // Check if text wraps to multiple lines
                    val singleLineHeight = textArea.getFontMetrics(textArea.font).height + 2
                    val textHeight = textArea.preferredSize.height

                    if (textHeight > singleLineHeight) {
                        // Text wraps to multiple lines - align checkbox to top
                        checkboxLabel.verticalAlignment = JLabel.TOP
                        // The 2px top padding lines the icon up with the first text line once the
                        // checkbox is top-aligned.
                        checkboxLabel.border = JBUI.Borders.empty(2, 0, 0, 6)
                    } else {
                        // Single line text - center vertically
                        checkboxLabel.verticalAlignment = JLabel.CENTER
                        checkboxLabel.border = JBUI.Borders.empty(0, 0, 0, 6)
                    }
                }

                // The border layout runs after the checkbox alignment is adjusted, so it uses the
                // updated settings.
                super.doLayout()
            }

            init {
                isOpaque = false
                border = JBUI.Borders.empty(4, 6, 4, 8)

                add(checkboxLabel, BorderLayout.WEST)
                add(textArea, BorderLayout.CENTER)
            }
        }
    }
}
