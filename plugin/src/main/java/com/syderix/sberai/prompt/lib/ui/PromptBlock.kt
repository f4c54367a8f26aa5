/*
 * Builds the editor form for one prompt node and keeps that node in step with its controls.
 * Assigning node first writes the controls back into the node being replaced. It then fills and
 * enables the controls from the new node, or clears and disables them for null. Losing focus in
 * any control also writes everything back, so edits reach the node without a separate save step. A
 * reset link, shown only for built-in nodes, puts the node's default text back.
 */
package com.syderix.sberai.prompt.lib.ui

import com.intellij.ui.JBColor
import com.intellij.ui.components.ActionLink
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.components.JBTextArea
import com.intellij.ui.components.JBTextField
import com.intellij.util.ui.FormBuilder
import com.intellij.util.ui.JBUI
import com.syderix.sberai.widget.TellaVanBundle
import javax.swing.JPanel

class PromptBlock {
    /**
     * Every editable control gets the same focus-lost hook, so leaving any one of them saves all
     * fields of the node at once.
     */
    private val nameField = JBTextField().apply { addFocusListener(FocusLostAdapter { onFocusLost() }) }
    private val textArea = JBTextArea().apply {
        border = JBUI.Borders.customLine(JBColor.border(), 1, 1, 1, 1)
        emptyText.text = TellaVanBundle.message("giga.code.prompt.library.editor.prompt.empty-text")
        lineWrap = true
        wrapStyleWord = true
        addFocusListener(FocusLostAdapter { onFocusLost() })
    }
    private val textScrollPane = JBScrollPane(textArea).apply {
        horizontalScrollBarPolicy = JBScrollPane.HORIZONTAL_SCROLLBAR_NEVER
        verticalScrollBarPolicy = JBScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED
    }
    private val waitForInputCheck = JBCheckBox(TellaVanBundle.message("giga.code.prompt.library.editor.wait-for-input")).apply {
        addFocusListener(FocusLostAdapter { onFocusLost() })
    }
    private val showInInputCheck = JBCheckBox(TellaVanBundle.message("giga.code.prompt.library.editor.show-in-input")).apply {
        addFocusListener(FocusLostAdapter { onFocusLost() })
    }
    private val resetLink = ActionLink(
        TellaVanBundle.message("giga.code.prompt.library.editor.reset-to-default")
    ) {
        // Writes the default text into both the text area and the node directly. A node whose
        // defaultText is null is left as it is.
        node?.let {
            val defaultText = it.defaultText ?: return@ActionLink
            textArea.text = defaultText
            node?.text = defaultText
            updateResetLink()
        }
    }
    /**
     * The text area comes first and takes the spare vertical height. The reset link, name field
     * and two checkboxes follow in that order, with a 4-unit gap between each.
     */
    val content: JPanel = FormBuilder.createFormBuilder()
        .addComponentFillVertically(textScrollPane, 0)
        .addVerticalGap(4)
        .addComponent(resetLink)
        .addVerticalGap(4)
        .addLabeledComponent(TellaVanBundle.message("giga.code.prompt.library.editor.name"), nameField)
        .addVerticalGap(4)
        .addComponent(waitForInputCheck)
        .addVerticalGap(4)
        .addComponent(showInInputCheck)
        .panel

    var node: PromptTree.PromptNode? = null
        set(value) {
            // The outgoing node is saved before the field changes. Otherwise its unsaved edits
            // would be lost when populate overwrites the controls.
            field?.let { applyTo(it) }
            field = value
            populate(field)
        }

    private fun populate(value: PromptTree.PromptNode? = null) {
        nameField.text = value?.name
        nameField.isEnabled = value != null
        // Only non-built-in nodes get an editable name, while the text stays editable for built-in
        // nodes too.
        nameField.isEditable = value != null && !value.builtIn
        textArea.text = value?.text
        textArea.isEnabled = value != null
        textArea.isEditable = value != null
        waitForInputCheck.isSelected = value?.waitForInput ?: false
        waitForInputCheck.isEnabled = value != null
        showInInputCheck.isSelected = value?.showInMenu ?: false
        showInInputCheck.isEnabled = value != null

        // node already holds the new value at this point in the setter, so the link follows the
        // node just loaded.
        updateResetLink()
    }

    private fun updateResetLink() {
        // A null node counts as not built in, so the link is hidden.
        resetLink.isVisible = node?.builtIn ?: false
    }

    private fun applyTo(node: PromptTree.PromptNode) {
        // A node with no parent is never written to by the editor.
        if (node.parent == null) return
        // The name changes only when it is non-blank and differs from the current one. A name
        // field holding only spaces keeps the old name, and built-in names are never replaced.
        if (!node.builtIn && nameField.text.isNotBlank() && node.name != nameField.text) {
            node.name = nameField.text
        }
        node.text = textArea.text
        node.waitForInput = waitForInputCheck.isSelected
        // The show-in-input checkbox is stored in the node's showInMenu flag.
        node.showInMenu = showInInputCheck.isSelected
    }

    private fun onFocusLost() {
        node?.let { applyTo(it) }
        updateResetLink()
    }
}
