/*
 * Registers the status-bar widget. The factory is available on every project, allowed on every
 * status bar and enabled by default. It creates a new TellaVanStatusBarWidget per call and
 * releases it through Disposer when the platform removes it.
 */
package com.syderix.sberai.widget.statusBar

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.StatusBar
import com.intellij.openapi.wm.StatusBarWidget
import com.intellij.openapi.wm.StatusBarWidgetFactory

class TellaVanStatusWidgetFactory : StatusBarWidgetFactory {

    override fun getId(): String = "TellaVanStatusBar"

    override fun getDisplayName(): String = "TellaVan"

    override fun isAvailable(project: Project): Boolean = true

    override fun createWidget(project: Project): StatusBarWidget =
        TellaVanStatusBarWidget(project)

    override fun disposeWidget(widget: StatusBarWidget) = Disposer.dispose(widget)

    override fun canBeEnabledOn(statusBar: StatusBar): Boolean = true

    override fun isEnabledByDefault() = true
}
