/*
 * Shows global rules above project rules in two equal grid rows and wires each table's add, delete
 * and double-click callbacks to RulesService. Every action changes rules through the service, then
 * re-reads the affected list from the service and hands it to the matching table, so the tables
 * never edit their lists themselves. Each construction loads both lists and fires an opened
 * telemetry event.
 */
package com.syderix.sberai.rules.ui

import com.intellij.openapi.project.Project
import com.intellij.util.ui.JBUI
import com.syderix.sberai.rules.model.Rule
import com.syderix.sberai.rules.service.RulesService
import com.syderix.sberai.service.logging.model.telemetry.RulesTelemetry
import com.syderix.sberai.util.FileEditorUtils
import com.syderix.sberai.widget.TellaVanBundle
import java.awt.GridLayout
import javax.swing.JPanel

/**
 * Main component showing both global and project rules tables
 */
class RulesComponent(private val project: Project) : JPanel(GridLayout(2, 1, 0, JBUI.scale(16))) {

    private val rulesService = RulesService.getInstance(project)

    /**
     * Both panels share the open and delete handlers; only the add handler differs by rule type.
     */
    private val globalRulesPanel = RulesTablePanel(
        title = TellaVanBundle.message("giga.code.rules.global.title"),
        onRuleClicked = ::openRuleInEditor,
        onAddClicked = ::addGlobalRule,
        onDeleteClicked = ::deleteRule,
    )

    private val projectRulesPanel = RulesTablePanel(
        title = TellaVanBundle.message("giga.code.rules.project.title"),
        onRuleClicked = ::openRuleInEditor,
        onAddClicked = ::addProjectRule,
        onDeleteClicked = ::deleteRule,
    )

    init {
        add(globalRulesPanel)
        add(projectRulesPanel)
        loadRules()
        RulesTelemetry.fireOpened()
    }

    private fun loadRules() {
        globalRulesPanel.setRules(rulesService.getGlobalRules())
        projectRulesPanel.setRules(rulesService.getProjectRules())
    }

    private fun openRuleInEditor(rule: Rule) {
        rulesService.ensureFrontmatter(rule)
        FileEditorUtils.openFileInEditor(rule.path.toString(), project)
        RulesTelemetry.fireOpenRule(rule)
    }

    private fun addGlobalRule() {
        // The current global file names feed the dialog's duplicate check, so it rejects only
        // names that exist at the moment the dialog opens.
        val existingNames = rulesService.getGlobalRules().map { it.fileName }.toSet()
        val dialog = CreateRuleDialog(project, Rule.Type.GLOBAL, existingNames)
        if (dialog.showAndGet()) {
            // The created rule is opened at once, then the global table is reloaded from the
            // service rather than having finalRule appended to it.
            val finalRule = rulesService.createGlobalRule(dialog.getRuleName())
            FileEditorUtils.openFileInEditor(finalRule.path.toString(), project)
            globalRulesPanel.setRules(rulesService.getGlobalRules())
            RulesTelemetry.fireNewRule(finalRule)
        }
    }

    private fun addProjectRule() {
        val existingNames = rulesService.getProjectRules().map { it.fileName }.toSet()
        val dialog = CreateRuleDialog(project, Rule.Type.PROJECT, existingNames)
        if (dialog.showAndGet()) {
            val rule = rulesService.createProjectRule(dialog.getRuleName())
            // A null result from createProjectRule skips opening, refreshing and telemetry
            // entirely.
            if (rule != null) {
                FileEditorUtils.openFileInEditor(rule.path.toString(), project)
                projectRulesPanel.setRules(rulesService.getProjectRules())
                RulesTelemetry.fireNewRule(rule)
            }
        }
    }

    private fun deleteRule(rule: Rule) {
        rulesService.deleteRule(rule)
        // Only the table for the deleted rule's type is reloaded; the other list is left as it is.
        when (rule.type) {
            Rule.Type.GLOBAL -> globalRulesPanel.setRules(rulesService.getGlobalRules())
            Rule.Type.PROJECT -> projectRulesPanel.setRules(rulesService.getProjectRules())
        }
        RulesTelemetry.fireDeleteRule(rule)
    }
}
