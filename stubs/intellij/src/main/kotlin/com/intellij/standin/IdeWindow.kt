// Stand-in for the IntelliJ Platform: the IDE window of a project, a tab per available tool window
// (content made by its factory) and a menu of the plug-in's registered actions.
package com.intellij.standin

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.WindowManager
import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.JButton
import javax.swing.JFrame
import javax.swing.JMenu
import javax.swing.JMenuBar
import javax.swing.JMenuItem
import javax.swing.JPanel
import javax.swing.JPopupMenu
import javax.swing.JTabbedPane
import javax.swing.JToolBar
import javax.swing.SwingUtilities
import javax.swing.WindowConstants

object IdeWindow {
    fun show(project: Project) {
        val frame = JFrame("${project.name} - ${project.basePath}")
        frame.rootPane.putClientProperty(UiData.PROJECT_PROPERTY, project)
        frame.defaultCloseOperation = WindowConstants.DISPOSE_ON_CLOSE
        frame.jMenuBar = menuBar(project)
        Keymap.install()
        val tabs = JTabbedPane()
        frame.contentPane.add(tabs, BorderLayout.CENTER)
        val manager = ToolWindowManager.getInstance(project)
        val shown = LinkedHashMap<ToolWindow, JPanel>()
        val visible = mutableSetOf<ToolWindow>()
        fun refresh() {
            val windows = manager.toolWindows
            for ((w, panel) in shown.entries.toList()) {
                if (w !in windows || !w.isAvailable || w.isDisposed) { tabs.remove(panel); shown.remove(w) }
            }
            for (w in windows.filter { it.isAvailable && !it.isDisposed && it !in shown }) {
                val panel = JPanel(BorderLayout())
                panel.add(w.component, BorderLayout.CENTER)
                shown[w] = panel
                tabs.addTab(w.stripeTitle, w.icon, panel)
            }
            for ((w, panel) in shown) {
                (panel.layout as BorderLayout).getLayoutComponent(BorderLayout.NORTH)?.let(panel::remove)
                if (w.titleActions.isNotEmpty()) panel.add(toolbar(w.titleActions, panel), BorderLayout.NORTH)
                if (w.isVisible && visible.add(w)) tabs.selectedComponent = panel
                if (!w.isVisible) visible.remove(w)
            }
            tabs.revalidate(); tabs.repaint()
        }
        manager.addChangeListener { SwingUtilities.invokeLater(::refresh) }
        refresh()
        WindowManager.getInstance().setFrame(project, frame)
        frame.addWindowListener(object : WindowAdapter() {
            override fun windowClosed(e: WindowEvent) {
                WindowManager.getInstance().setFrame(project, null)
                ProjectManager.getInstance().closeAndDispose(project)
                if (ProjectManager.getInstance().openProjects.isEmpty()) System.exit(0)
            }
        })
        frame.size = Dimension(1100, 800)
        frame.setLocationRelativeTo(null)
        frame.isVisible = true
    }

    private fun menuBar(project: Project): JMenuBar {
        val manager = ActionManager.getInstance()
        val actions = JMenu("Actions")
        for (id in manager.actionIds) {
            val action = manager.getAction(id)
            actions.add(JMenuItem(action.templatePresentation.text ?: id, action.templatePresentation.icon).apply {
                toolTipText = action.templatePresentation.description
                addActionListener { UiData.perform(action, UiData.dataContext(project), "MainMenu") }
            })
        }
        val settings = JMenu("File").apply {
            add(JMenuItem("Settings…").apply { addActionListener { ShowSettingsUtil.getInstance().showSettingsDialog(project, null as String?) } })
        }
        val vcs = JMenu("Git").apply {
            add(JMenuItem("Commit…").apply { addActionListener { CommitDialog.forProject(project)?.show() } })
        }
        return JMenuBar().apply { add(settings); add(vcs); add(actions) }
    }

    private fun toolbar(actions: List<AnAction>, owner: JPanel): JToolBar = JToolBar().apply {
        isFloatable = false
        for (action in actions) {
            val p = action.templatePresentation
            add(JButton(p.text ?: "", p.icon).apply {
                toolTipText = p.description ?: p.text
                addActionListener {
                    if (action is ActionGroup) popup(action, owner).show(this, 0, height)
                    else UiData.perform(action, owner, "ToolwindowTitle")
                }
            })
        }
    }

    private fun popup(group: ActionGroup, owner: JPanel): JPopupMenu = JPopupMenu().apply {
        for (child in group.getChildren(null)) {
            if (child is Separator) { addSeparator(); continue }
            add(JMenuItem(child.templatePresentation.text ?: child.toString(), child.templatePresentation.icon).apply {
                addActionListener { UiData.perform(child, owner, "ToolwindowPopup") }
            })
        }
    }
}
