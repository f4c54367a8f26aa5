// Stand-in for the IntelliJ Platform: a plain side-by-side text diff; changed lines are tinted.
package com.intellij.diff.impl

import com.intellij.diff.DiffRequestPanel
import com.intellij.diff.comparison.ComparisonManager
import com.intellij.diff.comparison.ComparisonPolicy
import com.intellij.diff.contents.DiffContent
import com.intellij.diff.contents.DocumentContent
import com.intellij.diff.requests.DiffRequest
import com.intellij.diff.requests.SimpleDiffRequest
import com.intellij.openapi.progress.EmptyProgressIndicator
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Font
import java.awt.GridLayout
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.text.DefaultHighlighter

class DiffRequestPanelImpl : DiffRequestPanel {
    private val panel = JPanel(BorderLayout())
    private var current: DiffRequest? = null
    override val component: JComponent get() = panel

    override fun setRequest(request: DiffRequest?) {
        current?.onAssigned(false)
        current = request
        request?.onAssigned(true)
        panel.removeAll()
        // Only a SimpleDiffRequest is drawn as a diff here; any other request shows just its title
        // in a label, while the platform's panel picks a viewer for it.
        panel.add(if (request is SimpleDiffRequest) sideBySide(request) else JLabel(request?.title ?: "No diff", JLabel.CENTER), BorderLayout.CENTER)
        panel.revalidate()
        panel.repaint()
    }

    private fun sideBySide(request: SimpleDiffRequest): JComponent {
        val texts = request.contents.map(::textOf)
        val areas = texts.map { JTextArea(it).apply { isEditable = false; font = Font(Font.MONOSPACED, Font.PLAIN, font.size) } }
        runCatching {
            for (f in ComparisonManager.getInstance().compareLines(texts[0], texts[1], ComparisonPolicy.DEFAULT, EmptyProgressIndicator())) {
                tint(areas[0], f.startOffset1, f.endOffset1, Color(255, 215, 215))
                tint(areas[1], f.startOffset2, f.endOffset2, Color(210, 250, 210))
            }
        }
        val scrolls = areas.map { JScrollPane(it) }
        scrolls[1].verticalScrollBar.model = scrolls[0].verticalScrollBar.model
        val grid = JPanel(GridLayout(1, 2, 4, 0))
        scrolls.forEachIndexed { i, s -> grid.add(JPanel(BorderLayout()).apply { add(JLabel(request.contentTitles[i] ?: ""), BorderLayout.NORTH); add(s) }) }
        return grid
    }

    private fun tint(area: JTextArea, start: Int, end: Int, color: Color) {
        if (end > start) area.highlighter.addHighlight(start, end, DefaultHighlighter.DefaultHighlightPainter(color))
    }

    companion object {
        fun textOf(content: DiffContent): String = (content as? DocumentContent)?.document?.text ?: ""
    }
}
