// Stand-in for the IntelliJ Platform: list-backed table models, empty texts, form builder and HTML panel.
package com.intellij.util.ui

import com.intellij.ui.SimpleTextAttributes
import java.awt.Color
import java.awt.Component
import java.awt.Font
import java.awt.Graphics
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets
import java.awt.event.ActionListener
import javax.swing.JComponent
import javax.swing.JEditorPane
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.table.AbstractTableModel

abstract class ColumnInfo<Item, Aspect>(val name: String) {
    abstract fun valueOf(item: Item): Aspect?
    open fun isCellEditable(item: Item): Boolean = false
    open fun setValue(item: Item, value: Aspect?) {}
    open fun getColumnClass(): Class<*> = String::class.java
    open fun getRenderer(item: Item): javax.swing.table.TableCellRenderer? = null
    open fun getEditor(item: Item): javax.swing.table.TableCellEditor? = null
}

open class ListTableModel<Item>(vararg columns: ColumnInfo<Item, *>) : AbstractTableModel() {
    val columnInfos: Array<out ColumnInfo<Item, *>> = columns
    private val rows = mutableListOf<Item>()
    var isSortable: Boolean = false
    var items: List<Item>
        get() = rows.toList()
        set(value) { rows.clear(); rows.addAll(value); fireTableDataChanged() }

    override fun getRowCount() = rows.size
    override fun getColumnCount() = columnInfos.size
    override fun getColumnName(column: Int) = columnInfos[column].name
    override fun getColumnClass(column: Int) = columnInfos[column].getColumnClass()
    override fun getValueAt(row: Int, column: Int): Any? = columnInfos[column].valueOf(rows[row])
    override fun isCellEditable(row: Int, column: Int) = columnInfos[column].isCellEditable(rows[row])

    @Suppress("UNCHECKED_CAST")
    override fun setValueAt(value: Any?, row: Int, column: Int) {
        (columnInfos[column] as ColumnInfo<Item, Any?>).setValue(rows[row], value)
        fireTableCellUpdated(row, column)
    }

    fun getItem(row: Int): Item = rows[row]
    fun setItem(row: Int, item: Item) { rows[row] = item; fireTableRowsUpdated(row, row) }
    fun addRow(item: Item) { rows.add(item); fireTableRowsInserted(rows.size - 1, rows.size - 1) }
    fun removeRow(row: Int) { rows.removeAt(row); fireTableRowsDeleted(row, row) }
    fun indexOf(item: Item): Int = rows.indexOf(item)
}

/** The text a component shows while it is empty; secondary fragments may act as links. */
open class StatusText(private val owner: JComponent?) {
    var text: String = ""
        set(value) { field = value; secondary.clear(); owner?.repaint() }
    private val secondary = mutableListOf<Pair<String, ActionListener?>>()

    /**
     * The attributes are dropped and the listener is stored but never called, so clicking does
     * nothing, unlike the platform, where such fragments act as styled links.
     */
    fun appendSecondaryText(text: String, attributes: SimpleTextAttributes, listener: ActionListener?): StatusText = apply { secondary.add(text to listener) }
    fun appendText(text: String): StatusText = apply { this.text += text }
    fun clear(): StatusText = apply { text = "" }

    /**
     * All fragments are drawn gray in the owner's font on one line, secondary after primary, with
     * no styling; the platform draws secondary fragments with their attributes.
     */
    fun paint(owner: Component, g: Graphics) {
        val full = (listOf(text) + secondary.map { it.first }).filter { it.isNotEmpty() }.joinToString(" ")
        if (full.isEmpty()) return
        g.color = Color.GRAY
        g.font = owner.font
        val fm = g.fontMetrics
        val x = maxOf(2, (owner.width - fm.stringWidth(full)) / 2)
        g.drawString(full, if (owner is javax.swing.text.JTextComponent) owner.insets.left + 2 else x, (owner.height + fm.ascent - fm.descent) / 2)
    }

    companion object {
        @JvmField val DEFAULT_ATTRIBUTES: SimpleTextAttributes = SimpleTextAttributes.GRAYED_ATTRIBUTES
    }
}

/** Builds a two-column form: labels on the left, components on the right. */
class FormBuilder private constructor() {
    val panel = JPanel(GridBagLayout())
    private var row = 0
    private var gap = 0

    fun addLabeledComponent(label: String, component: JComponent): FormBuilder = addLabeledComponent(JLabel(label), component)
    /**
     * The top inset is ignored here, as are topInset and labelOnTop in the other overloads, unlike
     * the platform FormBuilder, which spaces or stacks rows by them.
     */
    fun addLabeledComponent(label: String, component: JComponent, topInset: Int): FormBuilder = addLabeledComponent(JLabel(label), component)
    fun addLabeledComponent(label: JComponent?, component: JComponent): FormBuilder = apply {
        label?.let { panel.add(it, constraints(0, 1, 0.0, GridBagConstraints.NONE)) }
        panel.add(component, constraints(if (label == null) 0 else 1, if (label == null) 2 else 1, 1.0, GridBagConstraints.HORIZONTAL))
        row++
    }
    fun addLabeledComponent(label: JComponent?, component: JComponent, labelOnTop: Boolean): FormBuilder = addLabeledComponent(label, component)
    fun addComponent(component: JComponent): FormBuilder = addLabeledComponent(null as JComponent?, component)
    fun addComponent(component: JComponent, topInset: Int): FormBuilder = addComponent(component)
    fun addComponentFillVertically(component: JComponent, topInset: Int): FormBuilder = apply {
        panel.add(component, constraints(0, 2, 1.0, GridBagConstraints.BOTH).apply { weighty = 1.0 })
        row++
    }
    fun addVerticalGap(height: Int): FormBuilder = apply { gap = maxOf(0, height) }
    fun addTooltip(text: String): FormBuilder = addComponent(JLabel(text).apply { foreground = UIUtil.getContextHelpForeground() })
    fun addSeparator(): FormBuilder = addComponent(javax.swing.JSeparator())

    private fun constraints(x: Int, width: Int, weightx: Double, fill: Int) = GridBagConstraints().also {
        it.gridx = x; it.gridy = row; it.gridwidth = width; it.weightx = weightx; it.fill = fill
        it.anchor = GridBagConstraints.WEST; it.insets = Insets(2 + gap, 0, 2, 4)
        if (x == width - 1 || width == 2) gap = 0
    }

    companion object {
        @JvmStatic fun createFormBuilder(): FormBuilder = FormBuilder()
    }
}

/** An HTML pane whose content comes from [getBody] in [getBodyFont]. */
abstract class HtmlPanel : JEditorPane("text/html", "") {
    init { isEditable = false }

    protected abstract fun getBody(): String
    protected open fun getBodyFont(): Font = UIUtil.getLabelFont()

    fun update() {
        font = getBodyFont()
        putClientProperty(HONOR_DISPLAY_PROPERTIES, true)
        text = "<html><body>${getBody()}</body></html>"
    }
}
