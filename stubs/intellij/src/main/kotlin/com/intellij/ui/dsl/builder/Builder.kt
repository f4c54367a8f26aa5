// Stand-in for the IntelliJ Platform: the Kotlin UI DSL as a plain grid of label/component rows.
package com.intellij.ui.dsl.builder

import com.intellij.openapi.fileChooser.FileChooser
import com.intellij.openapi.fileChooser.FileChooserDescriptor
import com.intellij.openapi.ui.ComponentWithBrowseButton
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBPasswordField
import com.intellij.ui.components.JBTextField
import com.intellij.ui.components.fields.ExpandableTextField
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets
import java.awt.event.ActionEvent
import java.awt.event.ItemEvent
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JToggleButton

sealed interface Align

sealed class AlignX : Align {
    object LEFT : AlignX()
    object CENTER : AlignX()
    object RIGHT : AlignX()
    object FILL : AlignX()
}

sealed class AlignY : Align {
    object TOP : AlignY()
    object CENTER : AlignY()
    object BOTTOM : AlignY()
    object FILL : AlignY()
}

class AlignBoth(val alignX: AlignX, val alignY: AlignY) : Align

operator fun AlignX.plus(alignY: AlignY): Align = AlignBoth(this, alignY)

class Cell<T : JComponent>(val component: T, private val row: Row) {
    fun align(align: Align): Cell<T> = apply {
        // A vertical alignment is dropped here, and an AlignBoth keeps only its horizontal part.
        // The platform DSL also applies the vertical alignment.
        val x = (align as? AlignBoth)?.alignX ?: align as? AlignX ?: return@apply
        row.align(component, x)
    }

    // Only toggle buttons report changes in this stub, and any other component never calls the
    // listener. The platform DSL also fires onChanged for text fields, combo boxes and other
    // editable components.
    fun onChanged(listener: (T) -> Unit): Cell<T> = apply {
        (component as? JToggleButton)?.addItemListener { e -> if (e.stateChange == ItemEvent.SELECTED || e.stateChange == ItemEvent.DESELECTED) listener(component) }
    }
}

class Row internal constructor(private val owner: Panel, private val panel: JPanel, private val y: Int, label: JComponent?) {
    private var x = 1
    private val cells = JPanel(java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 4, 0))
    private val fill = mutableSetOf<JComponent>()

    init {
        label?.let { panel.add(it, GridBagConstraints().apply { gridx = 0; gridy = y; anchor = GridBagConstraints.WEST; insets = Insets(2, 0, 2, 8) }) }
    }

    fun <T : JComponent> cell(component: T): Cell<T> {
        panel.add(component, GridBagConstraints().apply {
            gridx = x++; gridy = y; anchor = GridBagConstraints.WEST; insets = Insets(2, 0, 2, 4)
        })
        return Cell(component, this)
    }

    internal fun align(component: JComponent, alignX: AlignX) {
        val layout = panel.layout as GridBagLayout
        val c = layout.getConstraints(component)
        when (alignX) {
            AlignX.FILL -> { c.fill = GridBagConstraints.HORIZONTAL; c.weightx = 1.0 }
            AlignX.RIGHT -> c.anchor = GridBagConstraints.EAST
            AlignX.CENTER -> c.anchor = GridBagConstraints.CENTER
            AlignX.LEFT -> c.anchor = GridBagConstraints.WEST
        }
        layout.setConstraints(component, c)
    }

    fun button(text: String, actionListener: (event: ActionEvent) -> Unit): Cell<JButton> = cell(JButton(text).apply { addActionListener(actionListener) })
    fun textField(): Cell<JBTextField> = cell(JBTextField())
    fun passwordField(): Cell<JBPasswordField> = cell(JBPasswordField())
    fun checkBox(text: String): Cell<JBCheckBox> = cell(JBCheckBox(text))
    fun label(text: String): Cell<JLabel> = cell(JLabel(text))

    fun expandableTextFieldWithBrowseButton(descriptor: FileChooserDescriptor, fileChosen: ((VirtualFile) -> String)? = null): ComponentWithBrowseButton<ExpandableTextField> {
        val field = ExpandableTextField()
        val c = ComponentWithBrowseButton(field, null)
        c.addActionListener {
            FileChooser.chooseFiles(descriptor, null, null).firstOrNull()?.let { f -> field.text = fileChosen?.invoke(f) ?: f.path }
        }
        align(cell(c).component, AlignX.FILL)
        return c
    }

    fun expandableTextFieldWithBrowseButton(row: Row, descriptor: FileChooserDescriptor, fileChosen: ((VirtualFile) -> String)? = null) =
        row.expandableTextFieldWithBrowseButton(descriptor, fileChosen)
}

open class Panel internal constructor(internal val component: JPanel) {
    private var rows = 0

    fun row(label: String, init: Row.() -> Unit): Row = row(JLabel(label), init)

    fun row(label: JLabel? = null, init: Row.() -> Unit): Row = Row(this, component, rows++, label).apply(init)

    /**
     * The indent argument is ignored here, so grouped rows are not indented, unlike the platform
     * DSL group.
     */
    fun group(title: String? = null, indent: Boolean = true, init: Panel.() -> Unit): Row {
        val inner = JPanel(GridBagLayout()).apply {
            border = BorderFactory.createTitledBorder(title ?: "")
        }
        Panel(inner).init()
        return row { align(cell(inner).component, AlignX.FILL) }
    }
}

fun panel(init: Panel.() -> Unit): DialogPanel {
    val grid = JPanel(GridBagLayout())
    Panel(grid).init()
    return DialogPanel().apply { add(grid, java.awt.BorderLayout.NORTH) }
}
