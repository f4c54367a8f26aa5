// Stand-in for the IntelliJ Platform: the IDE window of a project, the project view (its files, with
// the actions added to "ProjectViewPopupMenu" in their context menu), a tab per available tool window
// (content made by its factory) and a menu of the plug-in's registered actions.
package com.intellij.standin

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.guessProjectDir
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.WindowManager
import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.JButton
import javax.swing.JFrame
import javax.swing.JMenu
import javax.swing.JMenuBar
import javax.swing.JMenuItem
import javax.swing.JPanel
import javax.swing.JPopupMenu
import javax.swing.JScrollPane
import javax.swing.JSplitPane
import javax.swing.JTree
import javax.swing.JTabbedPane
import javax.swing.JToolBar
import javax.swing.SwingUtilities
import javax.swing.WindowConstants
import javax.swing.event.PopupMenuEvent
import javax.swing.event.PopupMenuListener
import javax.swing.tree.DefaultMutableTreeNode

object IdeWindow {
    fun show(project: Project) {
        val frame = JFrame("${project.name} - ${project.basePath}")
        frame.rootPane.putClientProperty(UiData.PROJECT_PROPERTY, project)
        frame.defaultCloseOperation = WindowConstants.DISPOSE_ON_CLOSE
        frame.jMenuBar = menuBar(project)
        Keymap.install()
        val tabs = JTabbedPane()
        frame.contentPane.add(JSplitPane(JSplitPane.HORIZONTAL_SPLIT, JScrollPane(projectView(project)), tabs).apply { dividerLocation = 220 }, BorderLayout.CENTER)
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
                // Closing the last open project ends the process here, whereas the IDE by default
                // goes back to its welcome screen.
                if (ProjectManager.getInstance().openProjects.isEmpty()) System.exit(0)
            }
        })
        frame.size = Dimension(1100, 800)
        frame.setLocationRelativeTo(null)
        frame.isVisible = true
    }

    private fun menuBar(project: Project): JMenuBar {
        val actions = JMenu("Actions")
        // Every registered action id becomes one flat item of a single Actions menu, instead of
        // sitting in the groups plugin.xml adds it to, as in the IDE's main menu.
        addActions(actions.popupMenu, ActionManager.getInstance().actionIds, "MainMenu") { UiData.dataContext(project) }
        val settings = JMenu("File").apply {
            add(JMenuItem("Settings…").apply { addActionListener { ShowSettingsUtil.getInstance().showSettingsDialog(project, null as String?) } })
        }
        val vcs = JMenu("Git").apply {
            add(JMenuItem("Commit…").apply { addActionListener { CommitDialog.forProject(project)?.show() } })
        }
        return JMenuBar().apply { add(settings); add(vcs); add(actions) }
    }

    /**
     * Items for declared actions, showing what plugin.xml and the bundle give; each action is created
     * when its menu first shows (to update it) or it is clicked, as the IDE does, not while the menu is built.
     */
    private fun addActions(menu: JPopupMenu, ids: List<String>, place: String, context: () -> DataContext) {
        val manager = ActionManager.getInstance()
        val items = ids.associateWith { id ->
            val stub = manager.stubPresentation(id)
            JMenuItem(stub.text ?: id, stub.icon).apply {
                toolTipText = stub.description
                addActionListener { UiData.perform(manager.getAction(id), context(), place) }
            }
        }
        items.values.forEach(menu::add)
        menu.addPopupMenuListener(object : PopupMenuListener {
            override fun popupMenuWillBecomeVisible(e: PopupMenuEvent) = items.forEach { (id, item) ->
                runCatching { UiData.update(manager.getAction(id), context(), place).presentation }.onSuccess {
                    item.text = it.text ?: item.text
                    item.isEnabled = it.isEnabled
                    item.isVisible = it.isVisible
                }
            }
            override fun popupMenuWillBecomeInvisible(e: PopupMenuEvent) {}
            override fun popupMenuCanceled(e: PopupMenuEvent) {}
        })
    }

    /** The project folder's files (dot files left out); a right click selects a file and opens its context menu. */
    private fun projectView(project: Project): JTree {
        fun node(file: VirtualFile): DefaultMutableTreeNode = object : DefaultMutableTreeNode(file) {
            override fun toString() = file.name
        }.apply {
            file.children.filterNot { it.name.startsWith(".") }.sortedWith(compareBy({ !it.isDirectory }, { it.name })).forEach { add(node(it)) }
        }
        val tree = JTree(node(project.guessProjectDir()!!))
        val context = {
            val file = (tree.selectionPath?.lastPathComponent as? DefaultMutableTreeNode)?.userObject as? VirtualFile
            DataContext { id -> if (id == CommonDataKeys.VIRTUAL_FILE.name) file else UiData.dataContext(project).getData(id) }
        }
        val popup = JPopupMenu()
        addActions(popup, ActionManager.getInstance().idsInGroup("ProjectViewPopupMenu"), "ProjectViewPopup", context)
        tree.addMouseListener(object : MouseAdapter() {
            override fun mousePressed(e: MouseEvent) = show(e)
            override fun mouseReleased(e: MouseEvent) = show(e)
            private fun show(e: MouseEvent) {
                if (!e.isPopupTrigger) return
                tree.getPathForLocation(e.x, e.y)?.let(tree::setSelectionPath)
                popup.show(tree, e.x, e.y)
            }
        })
        return tree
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
        // Children are asked for with a null event, so a group whose children depend on the data
        // context gets none of it, unlike the IDE, which passes an action event.
        for (child in group.getChildren(null)) {
            if (child is Separator) { addSeparator(); continue }
            add(JMenuItem(child.templatePresentation.text ?: child.toString(), child.templatePresentation.icon).apply {
                addActionListener { UiData.perform(child, owner, "ToolwindowPopup") }
            })
        }
    }
}
