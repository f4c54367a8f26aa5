/*
 * Builds the tool window's single content, which wraps the tabbed pane and can't be closed. The
 * window is made available only if the pane built at least one tab from the current settings.
 */
package com.syderix.sberai.widget.toolWindow.search

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.ui.content.ContentFactory

class TellaVanToolWindowFactory : ToolWindowFactory {
    /**
     * Create the tool window content.
     *
     * @param project    current project
     * @param toolWindow current tool window
     */
    override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
        val contentFactory = service<ContentFactory>()

        val tabs = TellaVanTabbedPane(project, toolWindow)

        // Sampled once here, so a later updateTabs call that adds or removes tabs doesn't change
        // availability.
        val isAvailable = tabs.tabCount > 0

        val content = contentFactory.createContent(tabs, "", false)
        content.isCloseable = false
        toolWindow.contentManager.addContent(content)

        toolWindow.isAvailable = isAvailable
        Disposer.register(toolWindow.disposable) {

        }
    }
}
