/*
 * Collects the settings for test-suite generation: example code in an IntelliJ editor, free-text
 * instructions, and an iteration count of 1, 3 or 5. The examples document, the instructions text
 * and the combo box each call the onChange callback when they change, so the caller can react to
 * every edit. The configuration property packs the three values into a TestSuiteConfig and unpacks
 * one back through the individual setters. The examples editor is released when the panel is
 * disposed.
 */
package com.syderix.sberai.widget.toolWindow.tests.tabs.controls

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.WriteAction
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
import com.syderix.sberai.widget.TellaVanBundle
import com.syderix.sberai.widget.common.CollapsingLabel
import com.syderix.sberai.widget.common.RoundedTextArea
import java.awt.Dimension
import javax.swing.JComboBox
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.ScrollPaneConstants
import com.intellij.openapi.editor.Editor

class ConfigPanel(project: Project, private val onChange: (ConfigPanel) -> Unit = {}) : JPanel(VerticalLayout(8)), Disposable {
    // The document is in memory and not backed by a file. Its listener fires both for typing and
    // for the examples setter.
    private val examplesDocument = EditorFactory.getInstance().createDocument("").also {
        it.addDocumentListener(object : DocumentListener {
            override fun documentChanged(event: DocumentEvent) {
                onTextChanged()
            }
        })
    }

    private val editor: Editor = EditorFactory.getInstance().createEditor(
        examplesDocument,
        project,
        LanguageFileTypeQualifier.FALLBACK_FILE_TYPE,
        false
    ).also {
        it.settings.apply {
            isVirtualSpace = false
            isLineMarkerAreaShown = false
            isIndentGuidesShown = true
            isLineNumbersShown = true
            isAutoCodeFoldingEnabled = false
            // The editor adds no extra blank lines after the last line of text.
            additionalLinesCount = 0
            isCaretRowShown = true
        }
        it.scrollingModel.scrollToCaret(ScrollType.CENTER)
    }

    internal val instructionsText = RoundedTextArea().apply {
        rows = 3
        wrapStyleWord = true
        lineWrap = true
        emptyText.text = TellaVanBundle.message("giga.code.config.instructions.for.generation.empty.text")
    }

    private val iterationsCombo = JComboBox<Int>(arrayOf(1, 3, 5)).apply {
        maximumSize = Dimension(100, maximumSize.height)
        // The default is set before the listener is attached, so building the panel does not call
        // onChange.
        selectedItem = 3
        // Swing fires item events for both the deselected and the newly selected item, so one
        // change in the combo box calls onChange twice.
        addItemListener {
            onChange(this@ConfigPanel)
        }
    }

    private val instructionsScroll = JScrollPane(instructionsText).apply {
        horizontalScrollBarPolicy = ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER

        border = JBUI.Borders.empty()
    }.also {
        // Relayout the scroll pane as the instructions text grows or shrinks
        instructionsText.document.addDocumentListener(object : DocumentAdapter() {
            override fun textChanged(e: javax.swing.event.DocumentEvent) {
                it.revalidate()
                onTextChanged()
            }
        })
    }

    var examples: String
        get() = examplesDocument.text
        set(value) = WriteAction.run<Throwable> { examplesDocument.setText(value) }
    var instructions: String
        get() = instructionsText.text
        set(value) { instructionsText.text = value }
    // The combo box holds only Ints. A value other than 1, 3 or 5 is not in its list, and the
    // non-editable combo box then keeps its current selection.
    var iterations: Int
        get() = iterationsCombo.selectedItem as Int
        set(value) { iterationsCombo.selectedItem = value }

    var configuration: TestSuiteConfig
        get() = TestSuiteConfig(examples = examples, instructions = instructions, iterations = iterations)
        set(configuration) {
            // Each setter fires its own listener, so applying a configuration can call onChange
            // several times.
            examples = configuration.examples
            instructions = configuration.instructions
            iterations = configuration.iterations
        }

    init {
        val examplesLabel = CollapsingLabel(TellaVanBundle.message("giga.code.config.test.examples.label"))
        add(examplesLabel)
            editor.component.preferredSize = Dimension(100, JBUI.scale(250))
        add(editor.component, VerticalLayout.TOP)
        examplesLabel.collapsible = editor.component

        add(JLabel(TellaVanBundle.message("giga.code.config.instructions.label")))
        add(instructionsScroll, VerticalLayout.TOP)

        add(JLabel(TellaVanBundle.message("giga.code.config.iterations.number.label")), VerticalLayout.TOP)
        add(JPanel(HorizontalLayout(4)).apply {
            add(iterationsCombo, HorizontalLayout.LEFT)
        }, VerticalLayout.TOP)
    }

    // Both text inputs share this handler. Revalidating lets the panel's height follow the
    // content, and then the caller is notified.
    internal fun onTextChanged() {
        revalidate()
        onChange(this)
    }

    override fun dispose() {
        // Releases the editor created in the constructor; without this call the editor would
        // outlive the panel.
        EditorFactory.getInstance().releaseEditor(editor)
    }
}
