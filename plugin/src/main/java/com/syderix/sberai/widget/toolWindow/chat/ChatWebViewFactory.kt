/*
 * Builds the chat tool window's content: a title-bar popup holding a Clear History action, and a
 * single non-closeable content holding a ChatRouterPanel tied to the tool window's lifetime. After
 * the content is added, the chat screen is opened on a later event-dispatch turn through
 * TellaVanToolWindows.
 */
package com.syderix.sberai.widget.toolWindow.chat

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.ui.content.ContentFactory
import com.syderix.sberai.agent.services.AgentHistoryService
import com.syderix.sberai.lifecycle.util.TellaVanToolWindows
import com.syderix.sberai.widget.toolWindow.chat.router.ChatRouterPanel

class ChatWebViewFactory : ToolWindowFactory {

    override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
        toolWindow.apply {
            setTitleActions(
                listOf(
                    DefaultActionGroup(object : AnAction("Clear History") {
                        override fun actionPerformed(e: AnActionEvent) {
                            // Does nothing when the event has no project or TellaVanToolWindows
                            // finds no chat.
                            e.project?.clearHistory()
                        }
                    }).apply {
                        // Shown as a popup under the More icon instead of as a plain button.
                        isPopup = true
                        templatePresentation.icon = AllIcons.Actions.More
                    }
                )
            )
        }

        // The router loads the saved chats, then shows the chat view; TellaVanToolWindows finds it.
        val chatRouter = ChatRouterPanel(project)
        val contentFactory = service<ContentFactory>()

        // The content gets an empty display name and is not lockable; isCloseable false keeps the
        // user from closing the only tab.
        toolWindow.contentManager.addContent(contentFactory.createContent(chatRouter, "", false).apply {
            isCloseable = false
        })
        // Disposing the tool window also disposes the router and, through it, the chat view.
        Disposer.register(toolWindow.disposable, chatRouter)

        // Deferred with invokeLater so it runs after this method has added the content, letting
        // withChat find the chat view.
        ApplicationManager.getApplication().invokeLater {
            TellaVanToolWindows.withChat(project) { it.showChat() }
        }
    }

    /**
     * Deletes all chats through AgentHistoryService, not ChatHistoryService, then shows the chat
     * list, whose fillChats refill reflects the deletion.
     */
    private fun Project.clearHistory() {
        service<AgentHistoryService>().deleteAllAgentChats()
        TellaVanToolWindows.withChat(this) { it.showChatList() }
    }
}
