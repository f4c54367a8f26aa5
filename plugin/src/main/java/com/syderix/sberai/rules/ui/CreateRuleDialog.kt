/*
 * Collects a name for a new rule file and keeps the OK button enabled only while that name passes
 * validation. Each edit to the text field marks the dialog as modified and reruns validation
 * through doValidate, which checks the name against the file names the caller passed in. After the
 * dialog closes with OK, the caller reads the trimmed name through getRuleName.
 */
package com.syderix.sberai.rules.ui

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.ui.DocumentAdapter
import com.intellij.ui.components.JBTextField
import com.intellij.util.PathUtilRt
import com.syderix.sberai.rules.model.Rule
import com.syderix.sberai.ui.dsl.panel
import com.syderix.sberai.widget.TellaVanBundle
import javax.swing.JComponent
import javax.swing.event.DocumentEvent

/**
 * Dialog for creating a new rule
 */
class CreateRuleDialog(
    project: Project?,
    ruleType: Rule.Type,
    private val existingFileNames: Set<String>,
) : DialogWrapper(project) {

    private val nameField = JBTextField(30)
    /**
     * Stays false until the first edit, so an untouched empty field keeps OK disabled without
     * showing an error message.
     */
    private var modified = false

    init {
        title = when (ruleType) {
            Rule.Type.GLOBAL -> TellaVanBundle.message("giga.code.rules.create.global.title")
            Rule.Type.PROJECT -> TellaVanBundle.message("giga.code.rules.create.project.title")
        }
        super.init()

        nameField.document.addDocumentListener(object : DocumentAdapter() {
            override fun textChanged(e: DocumentEvent) {
                modified = true
                initValidation()
            }
        })

        // Starts disabled because the initially empty name would fail validation anyway.
        setOKActionEnabled(false)
    }

    override fun doValidate(): ValidationInfo? {
        val name = nameField.text.trim()
        val validationError = validateName(name)

        setOKActionEnabled(validationError == null)

        if (!modified) {
            return null
        }

        return validationError?.let { ValidationInfo(it, nameField) }
    }

    private fun validateName(name: String): String? {
        if (name.isEmpty()) {
            return TellaVanBundle.message("giga.code.rules.create.name.empty")
        }

        // The checks run on the name with ".md" appended unless it is already there, so "style"
        // and "style.md" both compare as "style.md" against existingFileNames, and that comparison
        // is case-sensitive.
        val fileName = if (name.endsWith(".md")) name else "$name.md"
        if (!PathUtilRt.isValidFileName(fileName, true)) {
            return TellaVanBundle.message("giga.code.rules.create.name.invalid")
        }

        if (fileName in existingFileNames) {
            return TellaVanBundle.message("giga.code.rules.create.name.exists")
        }

        return null
    }

    override fun createCenterPanel(): JComponent {
        return panel {
            row(TellaVanBundle.message("giga.code.rules.create.name.label")) {
                cell(nameField)
            }
        }
    }

    override fun getPreferredFocusedComponent(): JComponent = nameField

    /**
     * Returns the trimmed text as typed, without the ".md" suffix that validation adds.
     */
    fun getRuleName(): String = nameField.text.trim()
}
