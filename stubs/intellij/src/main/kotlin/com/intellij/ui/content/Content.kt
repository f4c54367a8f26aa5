// Stand-in for the IntelliJ Platform: tool window contents.
package com.intellij.ui.content

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Computable
import com.intellij.openapi.util.Disposer
import java.awt.BorderLayout
import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.JPanel

/**
 * Content, ContentFactory and ContentManager are classes here, where IntelliJ has interfaces. The
 * manager shows only its selected content in one panel and sends no ContentManagerListener events.
 */
open class Content(val component: JComponent, var displayName: String?, val isPinnable: Boolean) {
    var isCloseable: Boolean = true
    var icon: Icon? = null
    var description: String? = null
    var disposer: Disposable? = null
    var manager: ContentManager? = null
        internal set
    private var focused: Computable<out JComponent?>? = null
    val preferredFocusableComponent: JComponent? get() = focused?.compute() ?: component

    fun setPreferredFocusedComponent(computable: Computable<out JComponent?>) { focused = computable }
    fun setPreferredFocusedComponent(component: JComponent?) { focused = Computable { component } }
    fun setPreferredFocusableComponent(component: JComponent?) = setPreferredFocusedComponent(component)
}

open class ContentFactory {
    fun createContent(component: JComponent?, displayName: String?, isLockable: Boolean): Content =
        Content(component ?: JPanel(), displayName, isLockable)

    companion object {
        private val instance = ContentFactory()
        @JvmStatic fun getInstance(): ContentFactory = instance
    }
}

/** The contents of a tool window; [component] shows the selected one. */
open class ContentManager(val canCloseContents: Boolean, parent: Disposable) {
    private val list = mutableListOf<Content>()
    val component: JPanel = JPanel(BorderLayout())
    var selectedContent: Content? = null
        private set
    val contents: Array<Content> get() = list.toTypedArray()
    val contentCount: Int get() = list.size

    init {
        Disposer.register(parent) { list.toList().forEach { removeContent(it, true) } }
    }

    fun getContent(index: Int): Content? = list.getOrNull(index)
    fun getIndexOfContent(content: Content): Int = list.indexOf(content)

    fun addContent(content: Content) {
        list.add(content)
        content.manager = this
        if (selectedContent == null) setSelectedContent(content)
    }

    fun removeContent(content: Content, dispose: Boolean): Boolean {
        if (!list.remove(content)) return false
        if (selectedContent === content) {
            selectedContent = null
            component.removeAll()
            list.firstOrNull()?.let(::setSelectedContent)
            component.revalidate(); component.repaint()
        }
        if (dispose) content.disposer?.let { Disposer.dispose(it) }
        return true
    }

    fun removeAllContents(dispose: Boolean) = list.toList().forEach { removeContent(it, dispose) }

    fun setSelectedContent(content: Content) {
        if (content !in list || selectedContent === content) return
        selectedContent = content
        component.removeAll()
        component.add(content.component, BorderLayout.CENTER)
        component.revalidate(); component.repaint()
    }
}
