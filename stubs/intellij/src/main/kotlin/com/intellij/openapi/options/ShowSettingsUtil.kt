// Stand-in for the IntelliJ Platform: a settings dialog with the plug-in's configurables
// (plugin.xml `applicationConfigurable`/`projectConfigurable`); logged when headless.
package com.intellij.openapi.options

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.WindowManager
import com.intellij.standin.Extensions
import com.intellij.standin.XmlEntry
import java.awt.BorderLayout
import java.awt.CardLayout
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.GraphicsEnvironment
import java.util.function.Consumer
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JList
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JScrollPane

open class ShowSettingsUtil {
    private val log = Logger.getInstance(ShowSettingsUtil::class.java)

    /** The plug-in's configurables for [project] (application ones, then project ones when there is a project). */
    fun configurables(project: Project?): List<Configurable> {
        // The entries form one flat list in plugin.xml order; attributes such as parentId and
        // groupId, which the platform uses to build a tree, are ignored.
        val entries = Extensions.entries("com.intellij.applicationConfigurable") +
            if (project != null) Extensions.entries("com.intellij.projectConfigurable") else emptyList()
        return entries.mapNotNull { e ->
            try { create(e, project) } catch (ex: Exception) { log.warn("Cannot create configurable ${e.attributes}", ex); null }
        }
    }

    private fun create(e: XmlEntry, project: Project?): Configurable? {
        e["provider"]?.let { return (Extensions.instantiate(it) as ConfigurableProvider).takeIf { p -> p.canCreateConfigurable() }?.createConfigurable() }
        val name = e["instance"] ?: e["implementation"] ?: return null
        val cls = Class.forName(name, true, ShowSettingsUtil::class.java.classLoader)
        val withProject = cls.declaredConstructors.firstOrNull { it.parameterCount == 1 && it.parameterTypes[0] == Project::class.java }
        return (if (withProject != null && project != null) withProject.apply { isAccessible = true }.newInstance(project)
        else cls.getDeclaredConstructor().apply { isAccessible = true }.newInstance()) as Configurable
    }

    fun showSettingsDialog(project: Project?, nameToSelect: String?) {
        val all = configurables(project)
        show(project, all, all.firstOrNull { it.getDisplayName() == nameToSelect || (it as? ConfigurableWithId)?.getId() == nameToSelect })
    }

    fun <T : Configurable> showSettingsDialog(project: Project?, configurableClass: Class<T>) = showSettingsDialog(project, configurableClass, null)

    fun <T : Configurable> showSettingsDialog(project: Project?, configurableClass: Class<T>, additionalConfiguration: Consumer<in T>?) {
        val all = configurables(project)
        val selected = all.firstOrNull { configurableClass.isInstance(it) }
        selected?.let { additionalConfiguration?.accept(configurableClass.cast(it)) }
        show(project, all, selected)
    }

    fun editConfigurable(project: Project?, configurable: Configurable): Boolean {
        show(project, listOf(configurable), configurable)
        // Always true, even after Cancel, where the platform returns whether the changes were
        // accepted.
        return true
    }

    private fun show(project: Project?, all: List<Configurable>, selected: Configurable?) {
        if (GraphicsEnvironment.isHeadless()) {
            log.info("settings: ${all.map { it.getDisplayName() }} (selected ${selected?.getDisplayName()}) cannot be shown headless")
            return
        }
        if (all.isEmpty()) return
        val cards = JPanel(CardLayout())
        val components = all.map { c -> (c.createComponent() ?: JPanel()).also { c.reset() } }
        all.forEachIndexed { i, c -> cards.add(JScrollPane(components[i]).apply { border = null }, c.getDisplayName()) }
        val list = JList(all.map { it.getDisplayName() }.toTypedArray())
        list.addListSelectionListener { list.selectedValue?.let { (cards.layout as CardLayout).show(cards, it) } }
        list.selectedIndex = maxOf(0, all.indexOf(selected))
        val dialog = JDialog(WindowManager.getInstance().suggestParentWindow(project), "Settings", java.awt.Dialog.ModalityType.APPLICATION_MODAL)
        fun apply(): Boolean = try {
            all.filter { it.isModified() }.forEach { it.apply() }
            true
        } catch (e: ConfigurationException) {
            JOptionPane.showMessageDialog(dialog, e.message, e.title ?: "Cannot Save Settings", JOptionPane.ERROR_MESSAGE)
            false
        }
        val buttons = JPanel(FlowLayout(FlowLayout.RIGHT)).apply {
            add(JButton("OK").apply { addActionListener { if (apply()) dialog.dispose() } })
            add(JButton("Cancel").apply { addActionListener { dialog.dispose() } })
            add(JButton("Apply").apply { addActionListener { apply() } })
        }
        dialog.contentPane = JPanel(BorderLayout()).apply {
            border = BorderFactory.createEmptyBorder(8, 8, 8, 8)
            add(JScrollPane(list).apply { preferredSize = Dimension(200, 0) }, BorderLayout.WEST)
            add(cards, BorderLayout.CENTER)
            add(buttons, BorderLayout.SOUTH)
        }
        dialog.size = Dimension(900, 640)
        dialog.setLocationRelativeTo(dialog.owner)
        dialog.isVisible = true
        all.forEach { it.disposeUIResources() }
    }

    companion object {
        private val instance = ShowSettingsUtil()
        @JvmStatic fun getInstance(): ShowSettingsUtil = instance
    }
}
