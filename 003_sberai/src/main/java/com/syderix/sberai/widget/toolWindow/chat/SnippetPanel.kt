/*
 * Shows attached code snippets as a left-aligned row of rounded labels with 4-pixel gaps.
 * `addSnippet` appends one label per call, and clicking a label opens its snippet in the editor
 * through `ChatUtils`.
 */
package com.syderix.sberai.widget.toolWindow.chat

import com.intellij.openapi.project.Project
import com.intellij.util.ui.JBUI
import com.syderix.sberai.service.chat.model.CodeSnippet
import com.syderix.sberai.widget.common.RoundedPanel
import com.syderix.sberai.widget.toolWindow.chat.util.ChatUtils
import java.awt.BorderLayout
import java.awt.FlowLayout
import java.awt.Insets
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JLabel
import javax.swing.JPanel

class SnippetPanel(
    val project: Project,
) : JPanel(FlowLayout(FlowLayout.LEFT, 4, 4)) {
    /**
     * No border and no opaque fill, so only the rounded labels are drawn.
     */
    init {
        border = JBUI.Borders.empty()
        isOpaque = false
    }

    fun addSnippet(snippet: CodeSnippet) {
        add(buildLabel(snippet))
    }

    private fun buildLabel(snippet: CodeSnippet) : JPanel {
        // `from` and `to` are shifted by one for display, so 9 and 14 show as 10-15.
        val startCol1 = snippet.from + 1; val endCol1 = snippet.to + 1
        val backgroundColor = ChatUtils.USER_BACKGROUND_COLOR
        val panel = RoundedPanel(null, BorderLayout(), 0, Insets(4, 12, 4, 12), 0, 0, backgroundColor, true)
        // For "src/app/Main.kt" with a partial range 9..14, the text is "Main.kt 10-15". `trimEnd`
        // drops only the trailing space, so the leading space still separates the name from the
        // range.
        val label = JLabel().apply {
            // file name, followed by the 1-based line range unless the whole file is attached
            text = "${snippet.filePath.split("/").last()}${if(snippet.isFullFile) {""} else { " $startCol1-$endCol1 ".trimEnd()}}"
        }
        panel.add(label, BorderLayout.CENTER)
        // The listener is on the rounded panel.
        panel.addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent?) {
                ChatUtils.openInEditor(project, snippet)
            }
        })
        return panel
    }
}
