/*
 * Collects test-generation settings: free-form example text in an embedded editor, instructions in
 * a wrapping text area, and an iteration count from a combo box. The three values can be read and
 * written one by one or together as a TestSuiteConfig. Any edit, whether typed or set from code,
 * re-lays out the panel and passes the panel to onChange. A single config assignment can therefore
 * notify several times. The editor is built on a document owned here and must be released through
 * dispose.
 */
package com.syderix.sberai.widget.toolWindow.tests.tabs.controls

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.WriteAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.ScrollType
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.project.Project
import com.intellij.ui.DocumentAdapter
import com.intellij.ui.components.panels.HorizontalLayout
import com.intellij.ui.components.panels.VerticalLayout
import com.intellij.util.ui.JBUI
import com.syderix.sberai.testgen.api.TestSuiteConfig
import com.syderix.sberai.util.LanguageFileTypeQualifier
import com.syderix.sberai.widget.common.CollapsingLabel
import com.syderix.sberai.widget.common.RoundedTextArea
import java.awt.Dimension
import javax.swing.JComboBox
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JScrollPane

class ConfigPanel(
    project: Project,
    private val onChange: (ConfigPanel) -> Unit = {},
) : JPanel(VerticalLayout(8)),
    Disposable {
    // The listener is attached when the document is created, so text set through the examples
    // setter reaches onChange just as typing does.
    private val examplesDocument: Document =
        EditorFactory.getInstance().createDocument("").apply {
            addDocumentListener(
                object : DocumentListener {
                    override fun documentChanged(event: DocumentEvent) {
                        onTextChanged()
                    }
                },
            )
        }

    // The final false argument creates an editable editor rather than a viewer. This editor is the
    // one released in dispose.
    private val editor =
        EditorFactory.getInstance()
            .createEditor(examplesDocument, project, LanguageFileTypeQualifier.FALLBACK_FILE_TYPE, false)
            .also {
                with(it.settings) {
                    isVirtualSpace = false
                    isLineMarkerAreaShown = false
                    isIndentGuidesShown = true
                    isLineNumbersShown = true
                    isAutoCodeFoldingEnabled = false
                    additionalLinesCount = 0
                    isCaretRowShown = true
                }
                it.scrollingModel.scrollToCaret(ScrollType.CENTER)
            }

    var examples: String
        get() = examplesDocument.text
        set(value) {
            // Changing a Document needs write access, so the setter wraps setText in a write
            // action and must run where write actions are allowed.
            WriteAction.run<Throwable> { examplesDocument.setText(value) }
        }

    private val instructionsText =
        RoundedTextArea().apply {
            rows = 3
            wrapStyleWord = true
            lineWrap = true
            emptyText.text = "Type instructions to guide generation process"
        }

    var instructions: String
        get() = instructionsText.text
        set(value) {
            instructionsText.text = value
        }

    private val iterationsCombo: JComboBox<Int> =
        JComboBox(arrayOf(1, 3, 5)).apply {
            maximumSize = Dimension(100, maximumSize.height)
            // The default selection is 3, the middle of the 1, 3 and 5 choices.
            selectedItem = 3
            // A selection change fires both a deselect and a select item event, so onChange runs
            // twice for one pick.
            addItemListener { onChange(this@ConfigPanel) }
        }

    var iterations: Int
        get() = iterationsCombo.selectedItem as Int
        set(value) {
            iterationsCombo.selectedItem = value
        }

    // Each read builds a new TestSuiteConfig from the current widgets. A write sets examples,
    // instructions and iterations in that order, and each step fires its own listener.
    var configuration: TestSuiteConfig
        get() = TestSuiteConfig(examples, instructions, iterations)
        set(value) {
            examples = value.examples
            instructions = value.instructions
            iterations = value.iterations
        }

    init {
        val instructionsScroll =
            JScrollPane(instructionsText).apply {
                horizontalScrollBarPolicy = JScrollPane.HORIZONTAL_SCROLLBAR_NEVER
                border = JBUI.Borders.empty()
            }
        // The instructions area grows with its text, up to 200 px high.
        instructionsText.document.addDocumentListener(
            object : DocumentAdapter() {
                override fun textChanged(e: javax.swing.event.DocumentEvent) {
                    // Only the height follows the text area, capped at 200. A preferred height of
                    // 350 becomes 200 and scrolls, while 60 stays 60. The width is kept as it was.
                    instructionsScroll.preferredSize =
                        Dimension(
                            instructionsScroll.preferredSize.width,
                            minOf(200, instructionsText.preferredSize.height),
                        )
                    onTextChanged()
                }
            },
        )
        val testLabel = CollapsingLabel("Test examples")
        add(testLabel)
        // The height is scaled for HiDPI screens, but the width of 100 is left unscaled.
        editor.component.preferredSize = Dimension(100, JBUI.scale(250))
        add(editor.component, VerticalLayout.TOP)
        testLabel.setCollapsible(editor.component)
        add(JLabel("Instructions"))
        add(instructionsScroll, VerticalLayout.TOP)
        add(JLabel("Iterations number"), VerticalLayout.TOP)
        val row = JPanel(HorizontalLayout(4))
        with(row) {
            add(iterationsCombo, HorizontalLayout.LEFT)
        }
        add(row, VerticalLayout.TOP)
    }

    private fun onTextChanged() {
        // Revalidating first lets a resized instructions pane take effect before listeners read
        // the panel.
        revalidate()
        onChange(this)
    }

    override fun dispose() {
        // Only the editor is released. The examples document is not touched here.
        EditorFactory.getInstance().releaseEditor(editor)
    }
}
