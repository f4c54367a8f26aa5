package com.syderix.sberai.widget.toolWindow.chat.router

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.invokeLater
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.syderix.sberai.widget.toolWindow.chat.ChatDataSnapshot
import com.syderix.sberai.widget.toolWindow.chat.ChatWebView
import java.awt.BorderLayout
import javax.swing.JPanel

/**
 * Content of the chat tool window: loads the saved chats off the EDT, then shows the chat view.
 * Actions asked for before the chat's tabs are restored run once they are.
 */
class ChatRouterPanel(private val project: Project) : JPanel(BorderLayout()), Disposable {
    var chat: ChatWebView? = null
        private set

    private var routable = false
    private val pending = mutableListOf<(ChatWebView) -> Unit>()

    init {
        ApplicationManager.getApplication().executeOnPooledThread {
            val snapshot = ChatDataSnapshot.load(project)
            invokeLater {
                if (project.isDisposed) return@invokeLater
                val view = ChatWebView(project, snapshot) { onRoutable() }
                Disposer.register(this, view)
                chat = view
                add(view, BorderLayout.CENTER)
                revalidate()
                repaint()
            }
        }
    }

    /** Runs [action] on the chat view now if it is ready, else as soon as it is. */
    fun whenChatRoutable(action: (ChatWebView) -> Unit) {
        val view = chat
        if (routable && view != null) action(view) else pending.add(action)
    }

    private fun onRoutable() {
        routable = true
        // The view is assigned after its constructor returns, so the queued actions run later on the EDT.
        invokeLater {
            val view = chat ?: return@invokeLater
            pending.toList().also { pending.clear() }.forEach { it(view) }
        }
    }

    override fun dispose() {
        pending.clear()
    }
}
