// Stand-in for the IntelliJ Platform: a table/tree/list with a row of add/remove/edit/move buttons.
package com.intellij.ui

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.standin.UiData
import java.awt.BorderLayout
import java.awt.FlowLayout
import javax.swing.Icon
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JScrollPane

/** The button an action of a [ToolbarDecorator] was run from. */
class AnActionButton(val text: String, val icon: Icon?, internal val component: JComponent) {
    val dataContext: DataContext get() = UiData.dataContext(component)
}

fun interface AnActionButtonRunnable { fun run(button: AnActionButton) }
fun interface AnActionButtonUpdater { fun isEnabled(e: AnActionEvent): Boolean }

class CommonActionsPanel : JPanel(BorderLayout()) {
    internal val buttons = JPanel(FlowLayout(FlowLayout.LEFT, 2, 2))
    init { add(buttons, BorderLayout.WEST) }
}

class ToolbarDecorator private constructor(private val component: JComponent) {
    private class Entry(val text: String, val icon: Icon?, val action: AnActionButtonRunnable, var updater: AnActionButtonUpdater? = null)

    private val entries = LinkedHashMap<String, Entry>()
    private val extra = mutableListOf<Entry>()

    private fun set(key: String, icon: Icon, action: AnActionButtonRunnable) = apply { entries[key] = Entry(key, icon, action, entries[key]?.updater) }
    /**
     * An updater set before its action is dropped, since there is no entry yet. IntelliJ keeps
     * updaters apart from actions, so the order of calls does not matter there.
     */
    private fun update(key: String, updater: AnActionButtonUpdater) = apply { entries[key]?.updater = updater }

    /**
     * The Add button shows the context-help icon here, not IntelliJ's plus icon.
     */
    fun setAddAction(action: AnActionButtonRunnable) = set("Add", AllIcons.General.ContextHelp, action)
    fun setRemoveAction(action: AnActionButtonRunnable) = set("Remove", AllIcons.Actions.Close, action)
    fun setEditAction(action: AnActionButtonRunnable) = set("Edit", AllIcons.Actions.Edit, action)
    fun setMoveUpAction(action: AnActionButtonRunnable) = set("Up", AllIcons.General.ArrowUp, action)
    fun setMoveDownAction(action: AnActionButtonRunnable) = set("Down", AllIcons.General.ArrowDown, action)
    fun setAddActionUpdater(updater: AnActionButtonUpdater) = update("Add", updater)
    fun setRemoveActionUpdater(updater: AnActionButtonUpdater) = update("Remove", updater)
    fun setEditActionUpdater(updater: AnActionButtonUpdater) = update("Edit", updater)
    fun setMoveUpActionUpdater(updater: AnActionButtonUpdater) = update("Up", updater)
    fun setMoveDownActionUpdater(updater: AnActionButtonUpdater) = update("Down", updater)
    fun disableUpDownActions() = apply { entries.remove("Up"); entries.remove("Down") }

    fun addExtraAction(action: AnAction) = apply {
        extra.add(Entry(action.templatePresentation.text ?: "", action.templatePresentation.icon, { b -> UiData.perform(action, b.component, "toolbar") },
            AnActionButtonUpdater { e -> action.update(e); e.presentation.isEnabled }))
    }

    fun createPanel(): JPanel {
        val actions = CommonActionsPanel()
        val all = entries.values + extra
        val buttons = all.map { e ->
            JButton(e.icon).apply {
                toolTipText = e.text
                addActionListener { e.action.run(AnActionButton(e.text, e.icon, component)) }
            }
        }
        buttons.forEach(actions.buttons::add)
        // Without an updater a button stays enabled, and button states are refreshed only when the
        // selection changes. IntelliJ also disables the remove, edit and move buttons when nothing
        // is selected.
        fun refresh() = all.zip(buttons).forEach { (e, b) -> b.isEnabled = e.updater?.isEnabled(event(component)) ?: true }
        when (component) {
            is javax.swing.JTable -> component.selectionModel.addListSelectionListener { refresh() }
            is javax.swing.JTree -> component.addTreeSelectionListener { refresh() }
            is javax.swing.JList<*> -> component.addListSelectionListener { refresh() }
        }
        refresh()
        return JPanel(BorderLayout()).apply {
            add(actions, BorderLayout.NORTH)
            add(JScrollPane(component), BorderLayout.CENTER)
        }
    }

    private fun event(c: JComponent) = AnActionEvent.createFromDataContext("toolbar", null, UiData.dataContext(c))

    companion object {
        @JvmStatic fun createDecorator(table: javax.swing.JTable): ToolbarDecorator = ToolbarDecorator(table)
        @JvmStatic fun createDecorator(tree: javax.swing.JTree): ToolbarDecorator = ToolbarDecorator(tree)
        @JvmStatic fun <T> createDecorator(list: javax.swing.JList<T>): ToolbarDecorator = ToolbarDecorator(list)
    }
}

open class TreeUIHelper {
    fun installTreeSpeedSearch(tree: javax.swing.JTree) { TreeSpeedSearch(tree) }

    companion object {
        private val instance = TreeUIHelper()
        @JvmStatic fun getInstance(): TreeUIHelper = instance
    }
}

/** Typing while the tree has focus selects the next row whose text starts with the typed prefix. */
class TreeSpeedSearch(tree: javax.swing.JTree) {
    init {
        var prefix = ""
        var last = 0L
        tree.addKeyListener(object : java.awt.event.KeyAdapter() {
            override fun keyTyped(e: java.awt.event.KeyEvent) {
                if (e.keyChar.isISOControl()) return
                val now = System.currentTimeMillis()
                prefix = if (now - last > 1000) "${e.keyChar}" else prefix + e.keyChar
                last = now
                for (row in 0 until tree.rowCount) {
                    if (tree.getPathForRow(row)?.lastPathComponent?.toString()?.startsWith(prefix, ignoreCase = true) == true) {
                        tree.setSelectionRow(row); tree.scrollRowToVisible(row); break
                    }
                }
            }
        })
    }
}
