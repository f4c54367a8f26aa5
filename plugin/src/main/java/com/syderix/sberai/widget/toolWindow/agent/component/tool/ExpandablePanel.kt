// A tool card header that shows its content (built on first expand) below it when clicked.
package com.syderix.sberai.widget.toolWindow.agent.component.tool

import com.intellij.util.ui.JBUI
import com.syderix.sberai.widget.common.RoundedTextArea
import java.awt.BorderLayout
import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.JPanel

/**
 * detailsFactory runs at most once, on the first expand, so a collapsed panel never builds its
 * content.
 */
class ExpandablePanel(text: String, icon: Icon, private val detailsFactory: () -> JComponent) : JPanel(BorderLayout()) {
    private var body: JComponent? = null
    private val header: ToolPanel = ToolPanel.expandableHeader(text, icon) { toggle() }
    private var isExpanded = false

    init {
        isOpaque = false
        add(header, BorderLayout.NORTH)
    }

    private fun toggle() {
        isExpanded = !isExpanded
        header.setExpanded(isExpanded)
        // The panel starts collapsed, so the first toggle is always an expand and builds the body.
        // The body gets a 20-pixel left indent compounded with its own border. Later toggles reuse
        // the same body.
        val shown = body ?: detailsFactory().apply { border = JBUI.Borders.compound(JBUI.Borders.emptyLeft(20), border) }.also { body = it; add(it, BorderLayout.CENTER) }
        // Collapsing only hides the body and keeps it in the panel, so its content and state
        // survive re-expanding.
        shown.isVisible = isExpanded
        revalidate()
        repaint()
    }
}

/** A collapsible block showing [content] as read-only wrapped text. */
fun createExpandableTextPanel(title: String, icon: Icon, content: String): JComponent = ExpandablePanel(title, icon) {
    // The text is read-only and wraps at word boundaries.
    RoundedTextArea(content).apply {
        isEditable = false
        lineWrap = true
        wrapStyleWord = true
    }
}
