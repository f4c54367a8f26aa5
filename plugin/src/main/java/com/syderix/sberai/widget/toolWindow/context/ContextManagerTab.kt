/*
 * Builds a tool-window tab for browsing and adding indexes; it has no toolbar actions of its own.
 * The init block assembles everything. The top part holds an add button, a source combo box, an
 * "Apply Indexes" button and a two-row query area. Below it is a scrollable vertical list of
 * ContextMessageComponent rows. A vertical OnePixelSplitter stacks the two parts, and the list is
 * filled once at construction.
 */
package com.syderix.sberai.widget.toolWindow.context

import com.intellij.ide.plugins.newui.VerticalLayout
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.SimpleToolWindowPanel
import com.intellij.ui.AnimatedIcon
import com.intellij.ui.OnePixelSplitter
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.components.panels.HorizontalLayout
import com.intellij.util.ui.JBUI
import com.syderix.sberai.widget.TellaVanIcons
import com.syderix.sberai.widget.common.RoundedTextArea
import com.syderix.sberai.widget.common.button.RoundedButton
import com.syderix.sberai.widget.common.button.TextButton
import com.syderix.sberai.widget.toolWindow.WithActionGroups
import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.event.KeyEvent
import java.awt.event.KeyListener
import javax.swing.BorderFactory
import javax.swing.JComboBox
import javax.swing.JLabel
import javax.swing.JOptionPane
import javax.swing.JPanel
import kotlin.random.Random

class ContextManagerTab(
    val project: Project,
) : SimpleToolWindowPanel(true, false), WithActionGroups {
    private val textArea = RoundedTextArea(placeHolder = "Find indexes")

    private val messageList: JPanel = JPanel(VerticalLayout(JBUI.scale(10))).apply {
        border = BorderFactory.createEmptyBorder(8, 0, 0, 0)
    }

    private val spinner: JLabel = JLabel(AnimatedIcon.Default(), JLabel.RIGHT)

    /**
     * Horizontal scrolling is off, so rows must fit the visible width. The vertical scrollbar
     * appears only once the rows overflow.
     */
    private val scrollPane: JBScrollPane = JBScrollPane(
        messageList,
        JBScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
        JBScrollPane.HORIZONTAL_SCROLLBAR_NEVER
    )


    override fun getActionGroups(): List<ActionGroup> = emptyList()

    init {
        textArea.rows = 2
        scrollPane.border = JBUI.Borders.empty()
        scrollPane.verticalScrollBar.autoscrolls = true

        spinner.isVisible = false

        // The range is inclusive, so eleven rows are built, labelled 0 through 10. Each row gets
        // one of the three statuses, picked at random by index 0, 1 or 2.
        for (i in 0..10) {
            val fakeStatusList = listOf("Started", "Calculating", "Ready")
            val status = fakeStatusList[Random.nextInt(3)]
            val mesComponent = ContextMessageComponent(project, "Custom user index $i     $status")
            messageList.add(mesComponent)
        }

        textArea.add(spinner)

        textArea.addKeyListener(object : KeyListener {
            override fun keyTyped(e: KeyEvent?) {}
            // Ctrl+Enter returns early without consuming the event, so the text area handles it as
            // usual. Plain Enter is consumed and inserts nothing. Shift+Enter is consumed too, and
            // the newline is added by hand at the caret.
            override fun keyPressed(e: KeyEvent?) {
                if (e!!.keyCode == KeyEvent.VK_ENTER) {
                    if (e.isControlDown) {
                        return
                    }
                    e.consume()
                    if (e.isShiftDown) {
                        textArea.insert("\n", textArea.caretPosition)
                    }
                }
            }

            override fun keyReleased(e: KeyEvent?) {}
        }
        )

        spinner.setSize(Dimension(24, 24))


        // true stacks the two components top and bottom, and 0.1f gives the top panel 10% of the
        // height at first.
        val splitter = OnePixelSplitter(true, 0.1f).apply {
            dividerWidth = 1
        }

        val topPanel = JPanel(BorderLayout()).apply {
            val topJPanel = JPanel(BorderLayout()).apply {
                border = BorderFactory.createEmptyBorder(2, 0, 8, 0)
            }
            val btPanel = JPanel(HorizontalLayout(JBUI.scale(8)))
            // The add button only shows a warning dialog. With a null parent, the dialog is not
            // attached to this tab's window.
            btPanel.add(RoundedButton(icon = TellaVanIcons.add).also {
                it.addActionListener {
                    JOptionPane.showMessageDialog(
                        null,
                        "Please pause generation to use this variant.",
                        "Info",
                        JOptionPane.WARNING_MESSAGE
                    )
                }
            })
            btPanel.add(JComboBox(arrayOf("Local directory", "Git", "Extension")))

            topJPanel.add(btPanel, BorderLayout.WEST)
            topJPanel.add(
                TextButton(
                    text = "Apply Indexes"
                ),
                BorderLayout.EAST,
            )
            add(topJPanel, BorderLayout.NORTH)

            val topCenterJPanel = JPanel(BorderLayout()).apply {
                border = BorderFactory.createEmptyBorder(2, 0, 8, 0)
                add(textArea)
            }

            add(topCenterJPanel, BorderLayout.CENTER)
        }
        splitter.firstComponent = topPanel
        splitter.secondComponent = scrollPane
        this.setContent(splitter)
    }
}
