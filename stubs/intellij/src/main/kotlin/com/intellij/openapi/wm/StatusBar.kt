// Stand-in for the IntelliJ Platform: status bar widgets.
package com.intellij.openapi.wm

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.ListPopup
import com.intellij.util.Consumer
import java.awt.event.MouseEvent
import javax.swing.Icon
import javax.swing.JComponent

interface StatusBar {
    val component: JComponent?
}

interface StatusBarWidget : Disposable {
    fun ID(): String
    fun getPresentation(): WidgetPresentation? = null
    fun install(statusBar: StatusBar) {}
    override fun dispose() {}

    interface WidgetPresentation {
        fun getTooltipText(): String? = null
        fun getClickConsumer(): Consumer<MouseEvent>? = null
    }

    interface MultipleTextValuesPresentation : WidgetPresentation {
        fun getPopupStep(): ListPopup?
        fun getSelectedValue(): String?
        fun getIcon(): Icon? = null
    }
}

interface StatusBarWidgetFactory {
    fun getId(): String
    fun getDisplayName(): String
    fun isAvailable(project: Project): Boolean = true
    fun createWidget(project: Project): StatusBarWidget
    /**
     * Empty here, so the widget stays undisposed; IntelliJ's default disposes it via Disposer.
     */
    fun disposeWidget(widget: StatusBarWidget) {}
    fun canBeEnabledOn(statusBar: StatusBar): Boolean = true
    fun isEnabledByDefault(): Boolean = true
}
