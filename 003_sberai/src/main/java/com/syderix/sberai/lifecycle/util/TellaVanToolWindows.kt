/*
 * Keeps each project's Chat and TellaVan tool windows in step with the enabled features, and lets
 * callers bring them forward and reach their content. updateFor registers a window when its
 * feature is on and removes it otherwise. It can be called repeatedly, because registration first
 * looks for an existing window. The other helpers look a window up by id, skip disposed or
 * unavailable ones, and search its component for the tabbed pane or chat view.
 */
package com.syderix.sberai.lifecycle.util

import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.RegisterToolWindowTask
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowAnchor
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.psi.PsiElement
import com.syderix.sberai.service.settings.AppSettingsState
import com.syderix.sberai.service.settings.model.Feature
import com.syderix.sberai.service.settings.provider.DevModeProvider
import com.syderix.sberai.widget.TellaVanIcons
import com.syderix.sberai.widget.toolWindow.chat.ChatWebView
import com.syderix.sberai.widget.toolWindow.chat.ChatWebViewFactory
import com.syderix.sberai.widget.toolWindow.search.TellaVanTabbedPane
import com.syderix.sberai.widget.toolWindow.search.TellaVanToolWindowFactory
import java.awt.Component
import java.awt.Container
import javax.swing.JPanel

object TellaVanToolWindows {
    private const val GIGA_CODE_WINDOW_ID = "TellaVan"
    private const val CHAT_WINDOW_ID = "Chat"

    private fun removeWindow(project: Project, id: String) {
        val manager = ToolWindowManager.getInstance(project)
        // Removal is deferred through the manager's invokeLater, so the window is looked up and
        // its disposal checked only when the task runs.
        manager.invokeLater {
            manager.getToolWindow(id)
                ?.takeUnless { it.isDisposed }
                ?.remove()
        }
    }

    fun updateFor(project: Project) {
        // A disposed project gets no changes to either window.
        if (project.isDisposed) return

        when {
            Feature.Type.CHAT.isEnabled -> registerChatToolWindow(project)
            else -> removeWindow(project, CHAT_WINDOW_ID)
        }

        when {
            // The TellaVan window stays while any of tests, semantic search, context manager or
            // dev mode is on. It is removed only when all are off.
            AppSettingsState.isTestsEnabled() || AppSettingsState.isSemanticSearchEnabled() || Feature.Type.CONTEXT_MANAGER.isEnabled || DevModeProvider.isDevMode() -> registerTellaVanToolWindow(project)
            else -> removeWindow(project, GIGA_CODE_WINDOW_ID)
        }

    }

    private fun getChatWindow(project: Project): ToolWindow? {
        return ToolWindowManager.getInstance(project).getToolWindow(CHAT_WINDOW_ID)
    }

    private fun registerChatToolWindow(project: Project) {
        val toolWindowManager = ToolWindowManager.getInstance(project)

        // Registers only once; later calls while chat stays enabled leave the existing window
        // untouched.
        if (toolWindowManager.getToolWindow(CHAT_WINDOW_ID) == null) {
            val toolWindow = toolWindowManager.registerToolWindow(
                RegisterToolWindowTask(
                    id = CHAT_WINDOW_ID,
                    anchor = ToolWindowAnchor.RIGHT,
                    component = JPanel(),
                    icon = TellaVanIcons.getPluginLogo(),
                    factory = ChatWebViewFactory()
                )
            )
            toolWindow.isAutoHide = false
        }
    }

    private fun registerTellaVanToolWindow(project: Project) {
        val manager = ToolWindowManager.getInstance(project)

        val toolWindow = manager.getToolWindow(GIGA_CODE_WINDOW_ID)
            ?.also {
                // An existing window is reused and only has its tabs refreshed, so toggling one of
                // the listed features updates the tabs without registering the window again.
                getTellaVanTabbedPane(it)?.updateTabs()
            } ?: manager.registerToolWindow(
            RegisterToolWindowTask(
                id = GIGA_CODE_WINDOW_ID,
                anchor = ToolWindowAnchor.RIGHT,
                icon = TellaVanIcons.getToolWindow(),
                factory = TellaVanToolWindowFactory(),
            )
        )
        // Set on every call, whether the window was just registered or reused.
        toolWindow.isAutoHide = false
    }

    /**
     * Checks the component itself and then only its direct children, returning the first match; a
     * target nested deeper is not found and gives null.
     */
    private inline fun <reified T> findInstance(component: Component): T? {
        return when (component) {
            is T -> component
            is Container -> component.components.filterIsInstance<T>().firstOrNull()
            else -> null
        }
    }

    private fun getTellaVanToolWindow(project: Project): ToolWindow? {
        val manager = ToolWindowManager.getInstance(project)
        return manager.getToolWindow(GIGA_CODE_WINDOW_ID)?.takeUnless { it.isDisposed }
    }

    private fun getTellaVanTabbedPane(window: ToolWindow): TellaVanTabbedPane? {
        return findInstance<TellaVanTabbedPane>(window.component)
    }

    /**
     * The element comes from the supplier, and the same supplier is passed on to the tabbed pane;
     * a null element, a missing or disposed window, or a missing pane each end the call without
     * effect.
     */
    fun activateTestTab(elementRef: () -> PsiElement?) {
        val element = elementRef() ?: return
        val project = element.project ?: return

        getTellaVanToolWindow(project)?.also { window ->
            window.activate(null, true, true)
            getTellaVanTabbedPane(window)?.activateTestTab(elementRef)
        }
    }

    fun activateChatWindow(project: Project) {
        val chat = getChatWindow(project) ?: return

        // An unavailable window is left as it is rather than activated.
        if (chat.isAvailable) {
            chat.activate(null, true, false)
        }
    }

    fun getChat(project: Project): ChatWebView? {
        val chat = getChatWindow(project) ?: return null

        // Returns null when the window is absent or unavailable; otherwise the window is shown
        // first and then searched for a ChatWebView, which can still be null if none sits at the
        // top two levels.
        return if (chat.isAvailable) {
            chat.show()
            findInstance<ChatWebView>(chat.component)
        } else {
            null
        }
    }
}
