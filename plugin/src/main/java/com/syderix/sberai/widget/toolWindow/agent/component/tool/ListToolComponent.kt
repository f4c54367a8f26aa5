/*
 * Renders ListItem values as a compact scrollable list in which the row under the pointer is
 * highlighted and a click opens the item's navigation target. hoveredIndex is the state shared
 * between the mouse listeners, which update it, and the cell renderer, which reads it on each
 * repaint to choose a row background. The list asks room for at most eight rows, and its scroll
 * pane's preferred height is capped at maxHeight, so longer lists scroll.
 */
package com.syderix.sberai.widget.toolWindow.agent.component.tool

import com.intellij.ui.ColoredListCellRenderer
import com.intellij.ui.SimpleTextAttributes
import com.intellij.ui.components.JBList
import com.intellij.ui.components.JBScrollPane
import com.intellij.util.ui.JBUI
import com.syderix.sberai.service.logging.send
import com.syderix.sberai.widget.toolWindow.agent.UIUtils

import java.awt.BorderLayout
import java.awt.Cursor
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

import javax.swing.JList
import javax.swing.JPanel
import javax.swing.ScrollPaneConstants
import javax.swing.border.EmptyBorder

import kotlin.math.min

/**
 * List panel.
 */
open class ListToolComponent(items: List<ListItem>, private val maxHeight: Int = 200) : JPanel(BorderLayout()) {
    /**
     * Index of the row under the pointer, or -1 when no row is hovered.
     */
    private var hoveredIndex = -1

    init {
        isOpaque = false
        background = UIUtils.panelBackground
        add(createList(items), BorderLayout.CENTER)
    }

    private fun createList(items: List<ListItem>): JPanel {
        val list = JBList(items).apply {
            background = UIUtils.panelBackground
            border = JBUI.Borders.empty(8, 0)
            cellRenderer = createCellRenderer()
            // Caps the rows the list asks room for at eight; with 3 items it asks for 3, with 20
            // it asks for 8.
            visibleRowCount = min(items.size, 8)
        }
        setupMouseHandlers(list)

        val scrollPane = JBScrollPane(list).apply {
            border = null
            background = UIUtils.panelBackground
            viewport.background = UIUtils.panelBackground
            // Keeps the scroll pane's preferred width and lowers the height to the smaller of the
            // list's height and maxHeight; e.g. a list 350 px tall with the default 200 gets 200
            // and scrolls.
            preferredSize = preferredSize.apply {
                height = min(list.preferredSize.height, maxHeight)
            }
            verticalScrollBarPolicy = ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED
            horizontalScrollBarPolicy = ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED
        }

        return JPanel(BorderLayout()).apply {
            isOpaque = false
            background = UIUtils.panelBackground
            border = EmptyBorder(JBUI.insets(2, 6))
            add(scrollPane, BorderLayout.CENTER)
        }
    }

    private fun setupMouseHandlers(list: JBList<ListItem>) {
        list.addMouseMotionListener(object : MouseAdapter() {
            override fun mouseMoved(e: MouseEvent) {
                // JList.locationToIndex returns the closest cell, so a pointer below the last row
                // still maps to that row; for an empty list it returns -1.
                val index = list.locationToIndex(e.point)
                updateHoverState(list, index, e)
            }
        })

        list.addMouseListener(object : MouseAdapter() {
            override fun mouseExited(e: MouseEvent) {
                // Drops the hover highlight and the hand cursor when the pointer leaves the list.
                hoveredIndex = -1
                list.repaint()
                list.cursor = Cursor.getDefaultCursor()
            }

            override fun mouseClicked(e: MouseEvent) {
                val index = list.locationToIndex(e.point)
                // The range check skips the -1 that an empty list yields.
                if (index in 0 until list.model.size) {
                    val item = list.model.getElementAt(index) as ListItem
                    item.getNavigatable()?.let { navigatable ->
                        if (navigatable.canNavigate()) {
                            // Opens the target without requesting focus, then sends the click
                            // event and clears the selection so the row does not stay selected.
                            navigatable.navigate(false)
                            send("chat_window.agent.toolpanel.list_item.clicked")
                            list.clearSelection()
                        }
                    }
                }
            }
        })
    }

    private fun updateHoverState(list: JBList<ListItem>, index: Int, e: MouseEvent) {
        // Repaints only when the hovered row changes, not on every mouse move.
        if (index != hoveredIndex) {
            hoveredIndex = index
            list.repaint()
        }

        // Because the index is only the nearest cell, this bounds test limits the hand cursor to
        // points actually inside that row.
        val cellBounds = list.getCellBounds(index, index)
        val item = if (index in 0 until list.model.size) {
            list.model.getElementAt(index) as ListItem
        } else null

        list.cursor = when {
            // Items without a navigation target keep the default cursor.
            item?.getNavigatable() == null -> Cursor.getDefaultCursor()
            cellBounds == null || !cellBounds.contains(e.point) -> Cursor.getDefaultCursor()
            else -> Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
        }
    }

    private fun createCellRenderer() = object : ColoredListCellRenderer<ListItem>() {
        override fun customizeCellRenderer(
            list: JList<out ListItem>,
            value: ListItem?,
            index: Int,
            selected: Boolean,
            hasFocus: Boolean
        ) {
            // The background is chosen from hoveredIndex, not from the selected flag, so hovering
            // rather than selection decides the highlight.
            background = if (index == hoveredIndex) {
                UIUtils.listHoverBackground
            } else {
                UIUtils.panelBackground
            }

            // A null value leaves the cell with only its background.
            value?.let {
                icon = it.getIcon()
                ipad = JBUI.insets(2, 4)

                // Title and tail both use the smaller text style, separated by two spaces, with
                // the tail in the info colour.
                append(it.getTitle(), SimpleTextAttributes(SimpleTextAttributes.STYLE_SMALLER, UIUtils.labelForeground))
                append("  ", SimpleTextAttributes.REGULAR_ATTRIBUTES)
                append(it.getTail(), SimpleTextAttributes(SimpleTextAttributes.STYLE_SMALLER, UIUtils.labelInfoForeground))
            }
        }
    }
}
