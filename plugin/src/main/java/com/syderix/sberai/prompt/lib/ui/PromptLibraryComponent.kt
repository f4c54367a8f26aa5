/*
 * Lays out the prompt tree on the left and, on the right, an area that switches between the prompt
 * editor and a placeholder. Every tree selection change hands the selected prompt to the editor,
 * which saves the previous prompt first, and then picks the card. Stored groups and built-in
 * prompt states enter the tree through setFrom. They come back out as maps rebuilt from the tree
 * on each read.
 */
package com.syderix.sberai.prompt.lib.ui

import com.intellij.ui.JBColor
import com.intellij.ui.TreeUIHelper
import com.intellij.ui.components.JBPanelWithEmptyText
import com.intellij.ui.components.JBScrollPane
import com.intellij.util.ui.FormBuilder
import com.intellij.util.ui.JBUI
import com.syderix.sberai.prompt.lib.BuiltInPromptState
import com.syderix.sberai.prompt.lib.StoredPromptGroup
import com.syderix.sberai.widget.TellaVanBundle
import java.awt.BorderLayout
import java.awt.CardLayout
import java.util.UUID
import javax.swing.JPanel

class PromptLibraryComponent : JPanel(BorderLayout(JBUI.scale(8), JBUI.scale(4))) {

    companion object {
        /**
         * Card names used both when adding the two cards to editorPanel and when showing one of
         * them.
         */
        const val PROMPT_EDITOR = "prompt_editor"
        const val PLACEHOLDER = "placeholder"
    }

    val tree = PromptTree().apply {
        // The listener reaches editor through populateEditor. It is added only after PromptTree is
        // constructed, so it reacts to later selection changes.
        addTreeSelectionListener {
            populateEditor()
        }
    }
    private val editor = PromptBlock()
    private val editorPanel: JPanel = JPanel(CardLayout())

    init {
        add(createTree(), BorderLayout.LINE_START)
        add(editorPanel, BorderLayout.CENTER)

        editorPanel.add(editor.content, PROMPT_EDITOR)
        editorPanel.add(JBPanelWithEmptyText().apply {
            emptyText.text = TellaVanBundle.message("giga.code.prompt.library.settings.placeholder")
        }, PLACEHOLDER)

        // CardLayout shows the first card added, which is the editor. This call is therefore what
        // shows the placeholder when nothing is selected yet.
        populateEditor()
    }

    /**
     * Промпт к выбору в дереве.
     */
    var promptToSelect: PromptTree.PromptRef?
        get() = tree.promptToSelect
        set(value) {
            tree.promptToSelect = value
        }

    /**
     * The map is rebuilt from the tree on every read. It includes only edits already written into
     * tree nodes, which happens on focus loss or on selection change.
     */
    val groups: Map<UUID, StoredPromptGroup>
        get() = tree.toMap()

    val builtInPrompts: Map<String, BuiltInPromptState>
        get() = tree.builtInPromptsToMap()

    fun setFrom(
        groups: Map<UUID, StoredPromptGroup>,
        builtInPrompts: Map<String, BuiltInPromptState>
    ) {
        tree.setFromMap(groups, builtInPrompts)
    }

    private fun createTree(): JPanel {
        TreeUIHelper.getInstance().installTreeSpeedSearch(tree)

        // The toolbar border has no bottom edge, and the scroll pane below has no border of its
        // own, so the two read as one frame.
        return FormBuilder.createFormBuilder()
            .addComponent(
                tree.toolbarPanel
                    .apply { border = JBUI.Borders.customLine(JBColor.border(), 1, 1, 0, 1) }
            )
            .addComponentFillVertically(
                JBScrollPane(tree).apply {
                    border = null
                    verticalScrollBarPolicy = JBScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED
                    horizontalScrollBarPolicy = JBScrollPane.HORIZONTAL_SCROLLBAR_NEVER
                },
                0
            )
            .panel
    }

    private fun populateEditor() {
        // Assigning node writes the editor fields back into the previously selected prompt before
        // the new one is loaded.
        editor.node = tree.selectedPrompt
        if (tree.selectedPrompt != null) {
            val manager = editorPanel.layout as CardLayout
            manager.show(editorPanel, PROMPT_EDITOR)

            // Sent each time the selection lands on a prompt, not once per dialog.
            tree.sendTelemetry("settings_ide.prompt_library.edit_prompt")
        } else {
            val manager = editorPanel.layout as CardLayout
            manager.show(editorPanel, PLACEHOLDER)
        }
    }
}
