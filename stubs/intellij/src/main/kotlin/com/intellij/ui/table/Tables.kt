// Stand-in for the IntelliJ Platform: tables.
package com.intellij.ui.table

import com.intellij.util.ui.ListTableModel
import com.intellij.util.ui.StatusText
import java.awt.Graphics
import javax.swing.JTable
import javax.swing.table.TableModel

open class JBTable(model: TableModel) : JTable(model) {
    val emptyText: StatusText = StatusText(this)

    constructor() : this(javax.swing.table.DefaultTableModel())

    override fun paintComponent(g: Graphics) {
        super.paintComponent(g)
        if (rowCount == 0) emptyText.paint(this, g)
    }
}

open class TableView<Item>(val listTableModel: ListTableModel<Item>) : JBTable(listTableModel) {
    init { autoCreateRowSorter = false }

    val selectedObject: Item? get() = selectedRow.takeIf { it >= 0 }?.let { listTableModel.getItem(convertRowIndexToModel(it)) }
    val selectedObjects: List<Item> get() = selectedRows.map { listTableModel.getItem(convertRowIndexToModel(it)) }
}
