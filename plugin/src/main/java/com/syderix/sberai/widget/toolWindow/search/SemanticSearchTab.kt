/*
 * Builds a semantic search panel with a query text area on top and, below a thin splitter, a
 * scrolling list of result cards. Pressing Enter runs search, which clears the previous cards and
 * calls SemanticSearchService synchronously. It then resolves each result's filename to a project
 * PSI file and adds a SearchMessageComponent carrying that file's whole text. The messages list
 * mirrors the cards of the latest search, and the scroll position is reset to the top.
 */
package com.syderix.sberai.widget.toolWindow.search

import com.intellij.ide.plugins.newui.VerticalLayout
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.SimpleToolWindowPanel
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.psi.PsiManager
import com.intellij.ui.AnimatedIcon
import com.intellij.ui.OnePixelSplitter
import com.intellij.ui.components.JBScrollPane
import com.intellij.util.ui.JBUI
import com.syderix.sberai.service.chat.model.ChatMessage
import com.syderix.sberai.service.search.SemanticSearchService
import com.syderix.sberai.widget.common.RoundedTextArea
import com.syderix.sberai.widget.toolWindow.WithActionGroups
import com.syderix.sberai.widget.toolWindow.chat.util.ChatUtils
import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.event.KeyEvent
import java.awt.event.KeyListener
import java.nio.file.Path
import java.util.UUID
import javax.swing.BorderFactory
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.ScrollPaneConstants
import javax.swing.SwingConstants
import javax.swing.SwingUtilities

class SemanticSearchTab(val project: Project) : SimpleToolWindowPanel(true, false), WithActionGroups {

    private val semanticSearchService = SemanticSearchService.getInstance()

    /**
     * ChatMessages of the current result cards, in card order; cleared at the start of each
     * search.
     */
    private val messages = ArrayList<ChatMessage>()
    private val textArea = RoundedTextArea(placeHolder = "Search semantic query using TellaVan")
    /**
     * Cards stack vertically with a 10-pixel gap, scaled for the screen.
     */
    private val messageList = JPanel(VerticalLayout(JBUI.scale(10))).apply {
        border = BorderFactory.createEmptyBorder(8, 0, 0, 0)
    }

    private val spinner = JLabel(AnimatedIcon.Default(), SwingConstants.RIGHT)

    private val contentPanel = JPanel(BorderLayout())
    private val scrollPane = JBScrollPane(
        messageList,
        ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
        ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER
    )

    init {
        with(textArea) {
            rows = 2
        }
        with(scrollPane) {
            border = JBUI.Borders.empty()
            verticalScrollBar.autoscrolls = true
        }

        spinner.isVisible = false
        contentPanel.add(scrollPane)
        textArea.add(spinner)

        textArea.addKeyListener(object : KeyListener {
            override fun keyTyped(e: KeyEvent) {}

            override fun keyPressed(e: KeyEvent) {
                // Enter alone or with Shift is consumed: Shift+Enter inserts a line break at the
                // caret, and plain Enter searches the whole text. Ctrl+Enter is left to the text
                // area untouched.
                if (e.keyCode == KeyEvent.VK_ENTER && !e.isControlDown) {
                    e.consume()
                    if (e.isShiftDown) {
                        textArea.insert("\n", textArea.caretPosition)
                    } else {
                        search(textArea.text)
                    }
                }
            }

            override fun keyReleased(e: KeyEvent) {}
        })

        spinner.setSize(Dimension(24, 24))

        // Vertical split whose first proportion gives the query area 2% of the height.
        val splitter = OnePixelSplitter(true, 0.02F)
        splitter.dividerWidth = 1

        val panel = JPanel(BorderLayout())
        val messagePanel = JPanel(BorderLayout()).apply {
            border = BorderFactory.createEmptyBorder(2, 0, 8, 0)
            add(textArea)
        }
        panel.add(messagePanel, BorderLayout.CENTER)
        splitter.firstComponent = panel
        splitter.secondComponent = contentPanel
        setContent(splitter)
    }

    override fun getActionGroups(): List<ActionGroup> {
        return emptyList()
    }

    /**
     * Runs on the event dispatch thread that delivered the key event, so the service call blocks
     * it until results come back.
     */
    private fun search(query: String) {
        messages.clear()
        // The old result cards release their editors before they go.
        ChatUtils.disposeTree(messageList)
        messageList.removeAll()
        scrollToTheStart()
        val searchResults = semanticSearchService.search(project, query)
        searchResults.forEachIndexed { index, searchResult ->
            val file = VirtualFileManager.getInstance().findFileByNioPath(Path.of(searchResult.filename))
                ?: return@forEachIndexed
            val psiFile = PsiManager.getInstance(project).findFile(file) ?: return@forEachIndexed
            val message = ChatMessage(
                searchResult.filename,
                psiFile.text,
                ChatMessage.Role.ASSISTANT,
                query,
                UUID.randomUUID().toString(),
                null
            )
            messages.add(message)
            // index is the position in the service's result list, so skipped results leave gaps:
            // if result 1 of 0, 1, 2 fails to resolve, the cards get 0 and 2.
            messageList.add(
                SearchMessageComponent(
                    project,
                    message,
                    psiFile.text,
                    searchResult,
                    file,
                    searchResult.probability,
                    index
                )
            )
        }
        // Children were added to a panel that is already shown, so layout and painting are
        // requested explicitly.
        messageList.revalidate()
        messageList.repaint()
    }

    private fun scrollToTheStart() {
        // Deferring twice makes the reset run only after events queued behind the first deferred
        // task, so it comes after the layout queued for the new cards rather than before it.
        SwingUtilities.invokeLater {
            SwingUtilities.invokeLater {
                val bar = scrollPane.verticalScrollBar
                bar.value = bar.minimum
            }
        }
    }

}
