package com.syderix.sberai.widget.toolWindow.chat.router

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.invokeLater
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.syderix.sberai.service.auth.AuthState
import com.syderix.sberai.service.auth.AuthStateListener
import com.syderix.sberai.service.auth.AuthStateService
import com.syderix.sberai.widget.toolWindow.chat.ChatDataSnapshot
import com.syderix.sberai.widget.toolWindow.chat.ChatWebView
import com.syderix.sberai.widget.toolWindow.chat.signin.SignInPanel
import java.awt.CardLayout
import javax.swing.JPanel

/**
 * Content of the chat tool window: the sign-in screen until the user is signed in (or while it is
 * being checked), else the chat view, which loads the saved chats off the EDT. Actions asked for
 * before the chat's tabs are restored run once they are.
 */
class ChatRouterPanel(private val project: Project) : JPanel(CardLayout()), Disposable {
    var chat: ChatWebView? = null
        private set

    private var routable = false
    private val pending = mutableListOf<(ChatWebView) -> Unit>()
    private val signInPanel = SignInPanel(this)

    init {
        add(signInPanel, SIGN_IN)
        // Stands in for the chat view until the saved chats are loaded.
        add(JPanel(), CHAT)
        showState(service<AuthStateService>().state)
        AuthStateListener.subscribe(this) { state -> invokeLater { showState(state) } }
        ApplicationManager.getApplication().executeOnPooledThread {
            val snapshot = ChatDataSnapshot.load(project)
            invokeLater {
                if (project.isDisposed) return@invokeLater
                val view = ChatWebView(project, snapshot) { onRoutable() }
                Disposer.register(this, view)
                chat = view
                remove(1)
                add(view, CHAT)
                showState(service<AuthStateService>().state)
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

    private fun showState(state: AuthState) {
        val signIn = state is AuthState.Unauthorized || state == AuthState.Checking
        (layout as CardLayout).show(this, if (signIn) SIGN_IN else CHAT)
    }

    override fun dispose() {
        pending.clear()
    }

    private companion object {
        const val SIGN_IN = "signIn"
        const val CHAT = "chat"
    }
}
