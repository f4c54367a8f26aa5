/*
 * Shows a labelled, word-wrapping text area for generation instructions whose scroll pane grows
 * with the typed text up to a fixed height. A document listener resizes the scroll pane on every
 * edit and then revalidates the panel, while the instructions property reads and writes the area's
 * text directly.
 */
package com.syderix.sberai.widget.toolWindow.tests.tabs.controls

import com.intellij.ui.DocumentAdapter
import com.intellij.ui.components.panels.VerticalLayout
import com.intellij.util.ui.JBUI
import com.syderix.sberai.widget.common.RoundedTextArea
import java.awt.Dimension
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.event.DocumentEvent
import kotlin.math.min

class InstructionsBlock : JPanel(VerticalLayout(4)) {
    private val instructionsText: RoundedTextArea = RoundedTextArea().apply {
        rows = 3
        wrapStyleWord = true
        lineWrap = true
        emptyText.text = "Type instructions to guide generation process"
    }

    init {
        val instructionsScroll = JScrollPane(instructionsText).apply {
            horizontalScrollBarPolicy = JScrollPane.HORIZONTAL_SCROLLBAR_NEVER
            border = JBUI.Borders.empty()
        }
        instructionsText.document.addDocumentListener(object : DocumentAdapter() {
            override fun textChanged(e: DocumentEvent) {
                // Keeps the current width and takes the text area's preferred height capped at
                // 200, so text needing 350 pixels gets a 200-pixel pane that scrolls.
                instructionsScroll.preferredSize = Dimension(
                    instructionsScroll.preferredSize.width,
                    min(200, instructionsText.preferredSize.height),
                )
                onTextChanged()
            }
        })

        add(JLabel("Instructions"))
        add(instructionsScroll, VerticalLayout.TOP)
    }

    var instructions: String
        get() = instructionsText.text
        set(value) {
            instructionsText.text = value
        }

    private fun onTextChanged() {
        revalidate()
    }
}
