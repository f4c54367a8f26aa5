// Stand-in for the IntelliJ Platform: the tool windows of a project, those declared in plugin.xml
// (`toolWindow` extensions) and those registered at run time.
package com.intellij.openapi.wm

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.standin.Extensions
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.SwingUtilities

open class ToolWindowManager(val project: Project) : Disposable {
    private val windows = LinkedHashMap<String, ToolWindow>()
    private val listeners = CopyOnWriteArrayList<() -> Unit>()

    init {
        for (e in Extensions.entries("com.intellij.toolWindow")) {
            val id = e["id"] ?: continue
            val factory = e["factoryClass"]?.let { Extensions.instantiate(it) as ToolWindowFactory }
            // The extension's icon attribute is not read, so declared windows start with no icon;
            // IntelliJ loads it.
            val window = newWindow(id, ToolWindowAnchor.fromText(e["anchor"] ?: "left"), null, factory, e["canCloseContents"] == "true")
            window.isAvailable = factory?.shouldBeAvailable(project) ?: true
        }
    }

    val toolWindowIds: Array<String> get() = synchronized(windows) { windows.keys.toTypedArray() }
    val toolWindows: List<ToolWindow> get() = synchronized(windows) { windows.values.toList() }

    fun getToolWindow(id: String?): ToolWindow? = synchronized(windows) { windows[id] }

    fun registerToolWindow(task: RegisterToolWindowTask): ToolWindow {
        getToolWindow(task.id)?.let { return it }
        val window = newWindow(task.id, task.anchor, task.icon, task.contentFactory, task.canCloseContent)
        task.stripeTitle?.let { window.stripeTitle = it.get() }
        window.isAvailable = task.shouldBeAvailable
        fireChanged()
        return window
    }

    fun unregisterToolWindow(id: String) {
        val window = synchronized(windows) { windows.remove(id) } ?: return
        Disposer.dispose(window.disposable)
        fireChanged()
    }

    fun invokeLater(runnable: Runnable) = SwingUtilities.invokeLater(runnable)

    /** Called when windows are registered or change; the stand-in IDE window listens to refresh itself. */
    fun addChangeListener(listener: () -> Unit) { listeners.add(listener) }

    private fun newWindow(id: String, anchor: ToolWindowAnchor, icon: javax.swing.Icon?, factory: ToolWindowFactory?, canClose: Boolean): ToolWindow {
        val window = ToolWindow(project, id, anchor, icon, factory, canClose, ::fireChanged)
        synchronized(windows) { windows[id] = window }
        return window
    }

    private fun fireChanged() = listeners.forEach { it() }

    override fun dispose() {
        toolWindows.forEach { Disposer.dispose(it.disposable) }
    }

    companion object {
        @JvmStatic fun getInstance(project: Project): ToolWindowManager = project.getService(ToolWindowManager::class.java)
    }
}
