// Stand-in for the IntelliJ Platform: a tool window; its factory fills its content manager on first use.
package com.intellij.openapi.wm

import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.ui.content.ContentManager
import javax.swing.Icon
import javax.swing.JComponent

open class ToolWindow(
    val project: Project,
    val id: String,
    val anchor: ToolWindowAnchor,
    var icon: Icon?,
    private val factory: ToolWindowFactory?,
    canCloseContents: Boolean,
    private val onChange: () -> Unit,
) {
    val disposable: Disposable = Disposer.newDisposable("tool window $id")
    private val contents = ContentManager(canCloseContents, disposable)
    private var created = factory == null
    private var autoHide = true
    var stripeTitle: String = id
    var title: String? = null
    var titleActions: List<AnAction> = emptyList()
        private set
    val isDisposed: Boolean get() = Disposer.isDisposed(disposable)
    /** Whether the window hides once its last content is removed. */
    var toHideOnEmptyContent: Boolean = true
    var isAvailable: Boolean = true
        set(value) { if (field != value) { field = value; onChange() } }
    var isVisible: Boolean = false
        private set
    @set:JvmName("setAutoHideProperty")
    var isAutoHide: Boolean
        get() = autoHide
        set(value) { autoHide = value }

    init {
        factory?.init(this)
    }

    val contentManager: ContentManager get() = contents.also { createContent() }
    val component: JComponent get() = contentManager.component

    fun setAutoHide(value: Boolean) { autoHide = value }
    fun setTitleActions(actions: List<AnAction>) { titleActions = actions; onChange() }

    fun show() = show(null)
    fun show(runnable: Runnable?) { createContent(); isVisible = true; onChange(); runnable?.run() }
    fun hide() = hide(null)
    fun hide(runnable: Runnable?) { isVisible = false; onChange(); runnable?.run() }
    fun activate(runnable: Runnable?) = activate(runnable, true, true)
    fun activate(runnable: Runnable?, autoFocusContents: Boolean) = activate(runnable, autoFocusContents, true)
    /**
     * forced is ignored here: the window is always shown, and focus is requested only when
     * autoFocusContents is true.
     */
    fun activate(runnable: Runnable?, autoFocusContents: Boolean, forced: Boolean) {
        show(runnable)
        if (autoFocusContents) contents.selectedContent?.preferredFocusableComponent?.requestFocusInWindow()
    }

    /** Runs the factory once, as the IDE does when the window is first shown. */
    fun createContent() {
        if (created) return
        created = true
        try {
            factory!!.createToolWindowContent(project, this)
        } catch (e: Exception) {
            Logger.getInstance(ToolWindow::class.java).error("Tool window $id: content creation failed", e)
        }
    }
}
