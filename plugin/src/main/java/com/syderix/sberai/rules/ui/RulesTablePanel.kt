/*
 * Shows one list of rules in a read-only three-column table with add and remove toolbar buttons,
 * and reports user actions through the callbacks it is given instead of changing rules itself. The
 * owner pushes data in through setRules, which replaces the shared rules list that the inner table
 * model reads on every request. Table rows, the mouse handler and getSelectedRule all index that
 * same list, so it should only be replaced through setRules, which notifies the model.
 */
package com.syderix.sberai.rules.ui

import com.intellij.ui.ToolbarDecorator
import com.intellij.ui.components.JBLabel
import com.intellij.ui.table.JBTable
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import com.syderix.sberai.rules.model.Rule
import com.syderix.sberai.widget.TellaVanBundle
import java.awt.BorderLayout
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JPanel
import javax.swing.table.AbstractTableModel

/**
 * Panel with a table for displaying and managing rules
 */
class RulesTablePanel(
    title: String,
    private val onRuleClicked: (Rule) -> Unit,
    private val onAddClicked: () -> Unit,
    private val onDeleteClicked: (Rule) -> Unit,
) : JPanel(BorderLayout()) {

    private val tableModel = RulesTableModel()
    private val table: JBTable
    /**
     * Kotlin runs property initializers and init blocks in source order, so this list exists
     * before the init block builds the table. No row sorter is set on the table, so a view row
     * number is also an index into this list.
     */
    private val rules = mutableListOf<Rule>()

    init {
        table = JBTable(tableModel).apply {
            setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION)
            setShowGrid(false)
            tableHeader.reorderingAllowed = false

            rowHeight = JBUI.scale(24)

            columnModel.getColumn(0).preferredWidth = 200  // Name
            columnModel.getColumn(1).preferredWidth = 60   // Apply
            columnModel.getColumn(2).preferredWidth = 60   // Mode

            addMouseListener(object : MouseAdapter() {
                override fun mouseClicked(e: MouseEvent) {
                    // Only double clicks open a rule; rowAtPoint returns -1 for a point below the
                    // last row, and the check below filters that out.
                    if (e.clickCount == 2) {
                        val row = rowAtPoint(e.point)
                        if (row >= 0) {
                            onRuleClicked(rules[row])
                        }
                    }
                }
            })
        }

        // Title label
        val titleLabel = JBLabel(title)
        titleLabel.setComponentStyle(UIUtil.ComponentStyle.LARGE)
        titleLabel.setFontColor(UIUtil.FontColor.NORMAL)
        titleLabel.border = JBUI.Borders.emptyBottom(5)

        // Table with toolbar
        val tablePanel = ToolbarDecorator.createDecorator(table)
            .setAddAction { onAddClicked() }
            .setRemoveAction {
                val selectedRule = getSelectedRule()
                if (selectedRule != null) {
                    onDeleteClicked(selectedRule)
                }
            }
            .setRemoveActionUpdater { table.selectedRow >= 0 }
            .disableUpDownActions()
            .createPanel()

        add(titleLabel, BorderLayout.NORTH)
        add(tablePanel, BorderLayout.CENTER)
    }

    fun setRules(newRules: List<Rule>) {
        this.rules.clear()
        // Sorted case-insensitively by name, so "beta", "Alpha" and "gamma" become Alpha, beta,
        // gamma.
        this.rules.addAll(newRules.sortedBy { it.name.lowercase() })
        // Makes the table re-read the row count and all values from the new list.
        tableModel.fireTableDataChanged()
    }

    private fun getSelectedRule(): Rule? {
        val selectedRow = table.selectedRow
        return if (selectedRow >= 0) rules[selectedRow] else null
    }

    private inner class RulesTableModel : AbstractTableModel() {

        private val columnNames = arrayOf(
            TellaVanBundle.message("giga.code.rules.column.name"),
            TellaVanBundle.message("giga.code.rules.column.apply"),
            TellaVanBundle.message("giga.code.rules.column.mode"),
        )

        override fun getRowCount(): Int = rules.size

        override fun getColumnCount(): Int = columnNames.size

        override fun getColumnName(column: Int): String = columnNames[column]

        /**
         * Columns 0 to 2 map to the name, the apply mode label and the chat mode label; any other
         * index yields an empty string.
         */
        override fun getValueAt(rowIndex: Int, columnIndex: Int): Any {
            val rule = rules[rowIndex]
            return when (columnIndex) {
                0 -> rule.name
                1 -> formatApplyMode(rule.applyMode)
                2 -> formatRuleMode(rule.mode)
                else -> ""
            }
        }

        /**
         * No cell is editable; a rule's content changes only by opening its file with a double
         * click.
         */
        override fun isCellEditable(rowIndex: Int, columnIndex: Int): Boolean = false

        private fun formatApplyMode(mode: Rule.ApplyMode): String = when (mode) {
            Rule.ApplyMode.ALWAYS -> TellaVanBundle.message("giga.code.rules.apply.always")
            Rule.ApplyMode.OFF -> TellaVanBundle.message("giga.code.rules.apply.off")
        }

        private fun formatRuleMode(mode: Rule.ChatMode): String = when (mode) {
            Rule.ChatMode.AGENT -> TellaVanBundle.message("giga.code.rules.mode.agent")
            Rule.ChatMode.ASK -> TellaVanBundle.message("giga.code.rules.mode.ask")
            Rule.ChatMode.ALL -> TellaVanBundle.message("giga.code.rules.mode.all")
        }
    }
}
