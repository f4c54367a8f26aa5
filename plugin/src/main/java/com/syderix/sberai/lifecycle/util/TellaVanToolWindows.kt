/*
 * Decides from the app settings whether the TellaVan tool window should exist in a project. When
 * tests or BM25 RAG completion are on, it registers the window or revives it; otherwise it makes
 * the window unavailable. Callers also use it to focus the window's test tab, or to reach the Chat
 * tool window's router panel and that panel's web view. Panels are found by checking a tool
 * window's root component and its direct children for the wanted type, so a panel nested any
 * deeper is not found.
 */
package com.syderix.sberai.lifecycle.util

import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.RegisterToolWindowTask
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowAnchor
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.psi.PsiElement
import com.syderix.sberai.service.settings.AppSettingsState
import com.syderix.sberai.widget.TellaVanIcons
import com.syderix.sberai.widget.toolWindow.chat.ChatWebView
import com.syderix.sberai.widget.toolWindow.chat.router.ChatRouterPanel
import com.syderix.sberai.widget.toolWindow.search.TellaVanTabbedPane
import com.syderix.sberai.widget.toolWindow.search.TellaVanToolWindowFactory
import java.awt.Component
import java.awt.Container

/**
 * Shows or hides the "TellaVan" tool window and locates the chat window's panels within a project.
 */
object TellaVanToolWindows {
    private const val GIGA_CODE_WINDOW_ID = "TellaVan"
    const val CHAT_WINDOW_ID = "Chat"

    fun updateFor(project: Project) {
        // Returns early for a disposed project, before any ToolWindowManager lookup.
        if (project.isDisposed) {
            return
        }
        if (tellaVanWindowNeeded()) {
            registerTellaVanToolWindow(project)
        } else {
            removeTellaVanWindow(project)
        }
    }

    /**
     * Whether the "TellaVan" tool window should be registered in this project: only when tests or
     * BM25 RAG completion are enabled.
     */
    private fun tellaVanWindowNeeded(): Boolean =
        AppSettingsState.isTestsEnabled || AppSettingsState.isCompletionRagBM25Enabled

    /**
     * Makes the "TellaVan" tool window unavailable so it stops showing in the tool window bar; nothing
     * is disposed. Runs through [ToolWindowManager.invokeLater] and re-checks whether the window is
     * still not needed at that point.
     */
    private fun removeTellaVanWindow(project: Project) {
        val toolWindowManager = ToolWindowManager.getInstance(project)
        toolWindowManager.invokeLater {
            // Settings are checked again inside the queued task because they may change before it
            // runs; without this, a window that was re-enabled in the meantime would be hidden.
            if (!tellaVanWindowNeeded()) {
                toolWindowManager.getToolWindow(GIGA_CODE_WINDOW_ID)?.takeIf { !it.isDisposed }?.let {
                    it.isAvailable = false
                }
            }
        }
    }

    private fun getChatWindow(project: Project): ToolWindow? {
        return ToolWindowManager.getInstance(project).getToolWindow(CHAT_WINDOW_ID)
    }

    private fun registerTellaVanToolWindow(project: Project) {
        val toolWindowManager = ToolWindowManager.getInstance(project)
        // Reuses a window that already exists, including one that removeTellaVanWindow made
        // unavailable, by making it available and refreshing its tabs; only when none exists is a
        // new one registered on the right anchor, with TellaVanToolWindowFactory building its
        // content.
        val hotfixWindow = toolWindowManager
            .getToolWindow(GIGA_CODE_WINDOW_ID)
            ?.also {
                it.isAvailable = true
                it.getTellaVanTabbedPane()?.updateTabs()
            }
            ?: toolWindowManager.registerToolWindow(
                RegisterToolWindowTask(
                    GIGA_CODE_WINDOW_ID,
                    ToolWindowAnchor.RIGHT,
                    icon = TellaVanIcons.testToolWindow,
                    canCloseContent = false,
                    contentFactory = TellaVanToolWindowFactory(),
                )
            )
        // Applies to both the reused and the newly registered window.
        hotfixWindow.setAutoHide(false)
    }

    /**
     * Checks only the component itself and then its immediate children, returning the first match;
     * for example, a ChatRouterPanel that is a direct child of the root is found, but one wrapped
     * in another panel yields null.
     */
    private inline fun <reified T : Any> Component.findInstance(): T? = when {
        this is T -> this
        this is Container -> this.components.filterIsInstance<T>().firstOrNull()
        else -> null
    }

    private fun getTellaVanToolWindow(project: Project): ToolWindow? {
        return ToolWindowManager.getInstance(project).getToolWindow(GIGA_CODE_WINDOW_ID)?.takeIf { !it.isDisposed }
    }

    private fun ToolWindow.getTellaVanTabbedPane(): TellaVanTabbedPane? {
        return component.findInstance<TellaVanTabbedPane>()
    }

    fun activateTestTab(elementRef: () -> PsiElement?) {
        // elementRef is called here to find the project and again later inside activateTestTab; a
        // null element or an absent or disposed window ends the call silently, but checkNotNull
        // throws IllegalStateException if the later call yields null.
        val project = elementRef()?.project ?: return
        getTellaVanToolWindow(project)?.let { toolWindow ->
            toolWindow.activate(null, true, true)
            toolWindow.getTellaVanTabbedPane()?.activateTestTab { checkNotNull(elementRef()) }
        }
    }

    fun activateChatWindow(project: Project) {
        getChatWindow(project)?.activate(null, true, false)
    }

    private fun chatRouter(project: Project): ChatRouterPanel? {
        val chatWindow = getChatWindow(project) ?: return null
        // The window is shown before the lookup, so getChat and withChat make the chat window
        // visible even when no router panel is found.
        chatWindow.show()
        return chatWindow.component.findInstance<ChatRouterPanel>()
    }

    fun getChat(project: Project): ChatWebView? =
        chatRouter(project)?.chat

    fun withChat(project: Project, action: (ChatWebView) -> Unit) {
        // Nothing runs when the Chat window or its router panel is missing.
        chatRouter(project)?.whenChatRoutable(action)
    }
}
