/*
 * Status-bar widget that shows the plugin icon and opens a speed-search popup of the actions built
 * by StatusBarActions. The group is rebuilt each time the platform asks for the popup step, so the
 * menu reflects the settings at that moment.
 */
package com.syderix.sberai.widget.statusBar

import com.intellij.ide.DataManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.ui.popup.ListPopup
import com.intellij.openapi.wm.StatusBarWidget
import com.intellij.openapi.wm.impl.status.EditorBasedWidget
import com.intellij.util.Consumer
import com.syderix.sberai.widget.TellaVanIcons
import java.awt.event.MouseEvent
import javax.swing.Icon

class TellaVanStatusBarWidget(project: Project) : EditorBasedWidget(project),
    StatusBarWidget, StatusBarWidget.MultipleTextValuesPresentation {
    override fun ID(): String = javaClass.name

    override fun getPresentation(): StatusBarWidget.WidgetPresentation = this

    /**
     * Returns a single space, so the widget shows its icon with no visible text.
     */
    override fun getSelectedValue(): String = " "

    override fun getIcon(): Icon? = TellaVanIcons.toolbar

    override fun getTooltipText(): String = "TellaVan (Click to open settings)"

    /**
     * Returns no click consumer; clicks reach the user through the popup from getPopupStep
     * instead.
     */
    override fun getClickConsumer(): Consumer<MouseEvent>? = null

    override fun getPopupStep(): ListPopup {
        // Passes no title. The data context comes from the status-bar component, and a null is
        // passed when myStatusBar is not yet set.
        return JBPopupFactory.getInstance().createActionGroupPopup(
            null,
            StatusBarActions().buildStatusBarActionsGroup(project),
            DataManager.getInstance().getDataContext(myStatusBar?.component),
            JBPopupFactory.ActionSelectionAid.SPEEDSEARCH, true
        )
    }
}
