/*
 * A labelled, word-wrapping text area of three rows for free-form instructions, placed in a scroll
 * pane without a horizontal scroll bar so long lines wrap instead of widening the block. Every
 * document change revalidates the scroll pane and then the block, so the surrounding layout can
 * resize as text grows. getInstructions and setInstructions read or replace the whole text, and
 * setting it fires the same listener.
 */
package com.syderix.sberai.widget.toolWindow.tests.tabs.controls

import com.intellij.ui.DocumentAdapter
import com.intellij.ui.components.panels.VerticalLayout
import com.intellij.util.ui.JBUI
import com.syderix.sberai.widget.TellaVanBundle
import com.syderix.sberai.widget.common.RoundedTextArea
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.ScrollPaneConstants
import javax.swing.event.DocumentEvent

internal class InstructionsBlock : JPanel(VerticalLayout(4)) {

    private val instructionsText: RoundedTextArea

    init {
        instructionsText = RoundedTextArea().apply {
            rows = 3
            wrapStyleWord = true
            lineWrap = true
            emptyText.text = TellaVanBundle.message("giga.code.instructions.block.instructions.empty.text")

        }
        val instructionsScroll = JScrollPane(instructionsText).apply {
            horizontalScrollBarPolicy = ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER
            border = JBUI.Borders.empty()
        }


        // Revalidates the scroll pane first so its preferred size is current before the block
        // itself is laid out again.
        instructionsText.document.addDocumentListener(object : DocumentAdapter() {
            override fun textChanged(e: DocumentEvent) {
                instructionsScroll.revalidate()
                onTextChanged()
            }
        })

        add(JLabel(TellaVanBundle.message("giga.code.instructions.block.instructions.label")))
        add(instructionsScroll, VerticalLayout.TOP)
    }

    fun getInstructions(): String {
        return instructionsText.text
    }

    fun setInstructions(value: String) {
        instructionsText.text = value
    }

    private fun onTextChanged() {
        revalidate()
    }

}
